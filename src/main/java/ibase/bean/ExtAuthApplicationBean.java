package ibase.bean;

/**
 * An external application allowed to call the REST services.
 */
public class ExtAuthApplicationBean {
	private String whiteListIP;

	/** Comma-separated: exact IPs, "prefix*", "a.b.c.from/to", or NO_IP_CONF_REQUIRED. */
	public String getWhiteListIP() {
		return whiteListIP;
	}

	public void setWhiteListIP(String whiteListIP) {
		this.whiteListIP = whiteListIP;
	}
}
