package ibase.webitm.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.UserInfoBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class APIUtility {

    /**
     * Returns [API key, scope] set in PROC_API_KEY for the processing method; empty when none is set.
     */
    public ArrayList<String> getAPIKey(UserInfoBean userInfo, String procMtd) throws ITMException {
        ArrayList<String> apiKeyParams = new ArrayList<>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
            pstmt = conn.prepareStatement("SELECT API_KEY, API_SCOPE FROM PROC_API_KEY WHERE PROC_MTD=?");
            pstmt.setString(1, procMtd);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                apiKeyParams.add(rs.getString("API_KEY"));
                apiKeyParams.add(rs.getString("API_SCOPE"));
            }
        } catch (Exception e) {
            BaseLogger.log("0", userInfo, null, "Exception :APIUtility ::getAPIKey:::catch==>" + e);
            throw new ITMException(e);
        } finally {
            close(conn, pstmt, rs, userInfo);
        }
        return apiKeyParams;
    }

    /**
     * Writes one committed row in API_CALL_LOG, with the user's login code.
     */
    public void writeApiCallLog(UserInfoBean userInfo, String response, String status, String errorCode, String errorDescr, String request,
            String apiName, String apiUrl, String apiScope, String callType, String refSer, String refId) throws ITMException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
            pstmt = conn.prepareStatement("INSERT INTO API_CALL_LOG (LOGIN_CODE, RESPONSE, STATUS, ERROR_CODE, ERROR_DESCR, REQUEST, API_NAME, "
                    + "API_URL, API_SCOPE, CALL_TYPE, REF_SER, REF_ID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
            String[] values = { userInfo.getLoginCode(), response, status, errorCode, errorDescr, request, apiName, apiUrl, apiScope, callType, refSer, refId };
            for (int i = 0; i < values.length; i++) {
                pstmt.setString(i + 1, values[i]);
            }
            pstmt.executeUpdate();
            conn.commit();
        } catch (Exception e) {
            BaseLogger.log("0", userInfo, null, "Exception :APIUtility ::writeApiCallLog:::catch==>" + e);
            throw new ITMException(e);
        } finally {
            close(conn, pstmt, null, userInfo);
        }
    }

    private void close(Connection conn, PreparedStatement pstmt, ResultSet rs, UserInfoBean userInfo) {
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
            BaseLogger.log("0", userInfo, null, "Exception :APIUtility ::close:::==>" + e);
        }
    }
}
