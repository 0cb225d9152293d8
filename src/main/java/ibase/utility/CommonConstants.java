package ibase.utility;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings read once from ibase.properties on the class path.
 */
public class CommonConstants {
	public static final Properties SETTINGS = new Properties();
	public static final String AI_ENGINE;
	/** Service name (DATA_EXTRACTOR, WIT_AI_ENGINE, RASA_AI_ENGINE) to its PROTOCOL, HOST, PORT and ENDPOINT. */
	public static final Map<String, Map<String, String>> EXTRACTION_PYTHON_SERVICES = new HashMap<String, Map<String, String>>();

	static {
		try (InputStream in = CommonConstants.class.getResourceAsStream("/ibase.properties")) {
			SETTINGS.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		AI_ENGINE = SETTINGS.getProperty("AI_ENGINE", "");
		for (String service : SETTINGS.getProperty("EXTRACTION_PYTHON_SERVICES", "").split(",")) {
			Map<String, String> details = new HashMap<String, String>();
			for (String name : new String[] { "PROTOCOL", "HOST", "PORT", "ENDPOINT" }) {
				details.put(name, SETTINGS.getProperty(service.trim() + "." + name, ""));
			}
			EXTRACTION_PYTHON_SERVICES.put(service.trim(), details);
		}
	}

	public static String getBIHOME() {
		return SETTINGS.getProperty("BI_HOME", "");
	}
}
