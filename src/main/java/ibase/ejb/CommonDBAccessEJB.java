package ibase.ejb;

import ibase.bean.ExtAuthApplicationBean;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseException;
import ibase.utility.BaseLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Database reads for the REST services, on the default database.
 */
public class CommonDBAccessEJB {
	/**
	 * Returns the app's row of EXT_AUTH_APPLICATION, or null for an unknown app.
	 */
	public ExtAuthApplicationBean getExtAuthApplicationInfo(String appId) throws BaseException {
		ExtAuthApplicationBean applicationBean = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = new ConnDriver().getConnectDB(null);
			pstmt = conn.prepareStatement("SELECT WHITE_LIST_IP FROM EXT_AUTH_APPLICATION WHERE APP_ID=?");
			pstmt.setString(1, appId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				applicationBean = new ExtAuthApplicationBean();
				applicationBean.setWhiteListIP(rs.getString("WHITE_LIST_IP"));
			}
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "Exception :CommonDBAccessEJB ::getExtAuthApplicationInfo:::catch==>" + e);
			throw new BaseException(e);
		} finally {
			close(conn, pstmt, rs);
		}
		return applicationBean;
	}

	/**
	 * True when EXT_APP_ENDPOINT allows the endpoint for the app.
	 */
	public boolean isExtAppEndpointAllowed(String endpoint, String appId) throws BaseException {
		boolean allowed = false;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = new ConnDriver().getConnectDB(null);
			pstmt = conn.prepareStatement("SELECT COUNT(*) AS COUNT FROM EXT_APP_ENDPOINT WHERE APP_ID=? AND ENDPOINT=?");
			pstmt.setString(1, appId);
			pstmt.setString(2, endpoint);
			rs = pstmt.executeQuery();
			allowed = rs.next() && rs.getInt("COUNT") > 0;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "Exception :CommonDBAccessEJB ::isExtAppEndpointAllowed:::catch==>" + e);
			throw new BaseException(e);
		} finally {
			close(conn, pstmt, rs);
		}
		return allowed;
	}

	private void close(Connection conn, PreparedStatement pstmt, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "Exception :CommonDBAccessEJB ::close:::==>" + e);
		}
	}
}
