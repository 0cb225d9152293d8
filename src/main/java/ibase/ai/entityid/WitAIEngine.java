package ibase.ai.entityid;

/**
 * The Wit engine; answers {"result":{"itemCodeList":{...}}}.
 */
public class WitAIEngine extends AIEngine {
	public WitAIEngine() {
		super("WIT_AI_ENGINE");
	}
}
