package ibase.hibernate.dao;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

public class DocTypeProcDAO {
	/**
	 * Returns the DOC_TYPE_PROC row of the document type, entity and file type as
	 * {doc_type, ent_type, ent_code, file_type, proc_mtd, proc_instr}; an empty object when none is set.
	 */
	public JSONObject getDocTypeProcParams(UserInfoBean userInfo, String docType, String entType, String entCode, String fileType) throws ITMException {
		JSONObject docTypeProcObj = new JSONObject();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			pstmt = conn.prepareStatement("SELECT DOC_TYPE, ENT_TYPE, ENT_CODE, FILE_TYPE, PROC_MTD, PROC_INSTR FROM DOC_TYPE_PROC "
					+ "WHERE DOC_TYPE=? AND ENT_TYPE=? AND ENT_CODE=? AND FILE_TYPE=?");
			pstmt.setString(1, docType);
			pstmt.setString(2, entType);
			pstmt.setString(3, entCode);
			pstmt.setString(4, fileType);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				for (int col = 1; col <= 6; col++) {
					docTypeProcObj.put(rs.getMetaData().getColumnLabel(col).toLowerCase(), E12GenericUtility.checkNull(rs.getString(col)));
				}
			}
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null, "Exception :DocTypeProcDAO ::getDocTypeProcParams:::catch==>" + e);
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
				BaseLogger.log("0", userInfo, null, "Exception :DocTypeProcDAO ::getDocTypeProcParams:::finally==>" + e);
			}
		}
		return docTypeProcObj;
	}
}
