package ibase.utility;

/**
 * The logged-in user's details, filled by the web layer (or from a JWT by RestAPIServiceUtility).
 */
public class UserInfoBean {
	private String userType;
	private String entityCode;
	private String enterprise;
	private String transDB;
	private String siteCode;
	private String loginCode;
	private String profileId;
	private String remoteHostName;
	private String remoteHost;

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public void setEntityCode(String entityCode) {
		this.entityCode = entityCode;
	}

	public void setEnterprise(String enterprise) {
		this.enterprise = enterprise;
	}

	public String getTransDB() {
		return transDB;
	}

	public void setTransDB(String transDB) {
		this.transDB = transDB;
	}

	public void setSiteCode(String siteCode) {
		this.siteCode = siteCode;
	}

	public String getLoginCode() {
		return loginCode;
	}

	public void setLoginCode(String loginCode) {
		this.loginCode = loginCode;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getRemoteHostName() {
		return remoteHostName;
	}

	public void setRemoteHostName(String remoteHostName) {
		this.remoteHostName = remoteHostName;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}
}
