package ibase.bis.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

public class BISDictionary {
	/**
	 * Returns the product identification aliases of the user's database, each keyed by its
	 * phrase, or by PHRASE_BRAND when the alias belongs to one brand.
	 */
	public JSONObject getProductIdentificationAlias(UserInfoBean userInfo) throws ITMException {
		JSONObject aliasObj = new JSONObject();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			pstmt = conn.prepareStatement("SELECT PHRASE, BRAND, ALIAS FROM PROD_IDENT_ALIAS");
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String brand = E12GenericUtility.checkNull(rs.getString("BRAND"));
				String key = rs.getString("PHRASE") + ("".equals(brand) ? "" : "_" + brand);
				aliasObj.put(key, E12GenericUtility.checkNull(rs.getString("ALIAS")));
			}
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null, "Exception :BISDictionary ::getProductIdentificationAlias:::catch==>" + e);
			throw new ITMException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (Exception e) {
				BaseLogger.log("0", userInfo, null, "Exception :BISDictionary ::getProductIdentificationAlias:::finally==>" + e);
			}
		}
		return aliasObj;
	}
}
