package ibase.system.config;

import ibase.utility.CommonConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnDriver {
	/**
	 * Opens a connection to the database set for transDB (DB.&lt;transDB&gt;.URL), else to the
	 * default one (DB.URL). Autocommit is off: callers commit what they write.
	 */
	public Connection getConnectDB(String transDB) throws SQLException {
		Connection conn = DriverManager.getConnection(getSetting(transDB, "URL"), getSetting(transDB, "USER"), getSetting(transDB, "PASSWORD"));
		conn.setAutoCommit(false);
		return conn;
	}

	private String getSetting(String transDB, String name) {
		return CommonConstants.SETTINGS.getProperty("DB." + transDB + "." + name, CommonConstants.SETTINGS.getProperty("DB." + name));
	}
}
