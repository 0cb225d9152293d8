package ibase.ai.entityid;

/**
 * The Rasa engine; answers with the item-code list itself.
 */
public class RasaAIEngine extends AIEngine {
	public RasaAIEngine() {
		super("RASA_AI_ENGINE");
	}
}
