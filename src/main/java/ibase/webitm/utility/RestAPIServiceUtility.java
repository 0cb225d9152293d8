/*
 * Helpers for authenticating external REST callers and reading their requests. validateAppId runs
 * two checks in order: isWhiteListIP matches the caller address from getRequestedIP against the
 * application's configured list, and only after that passes is the endpoint checked against the
 * application's allowed endpoints. Both checks go through a CommonDBAccessEJB created per call.
 * validateJWT turns the token parser's verdict into a message, createUserInfo builds a user bean
 * from decoded token claims, and getPayloadRequestData and getJsonStringValue read the request
 * body and its fields. The validation methods report through returned strings, where "valid" means
 * accepted, rather than by throwing.
 */
package ibase.webitm.utility;

import ibase.bean.ExtAuthApplicationBean;
import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.utility.CryptographyUtil;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RestAPIServiceUtility {

    /**
     * Returns true on the first match of any caller address against any list entry. It returns
     * false when the app is unknown, the address or list is empty, nothing matches, or any
     * exception occurs.
     */
    public boolean isWhiteListIP(HttpServletRequest request, String appId) {
        try {
            String ipAddressRecvd = getRequestedIP(request);
            BaseLogger.log("3", null, null, "isWhiteListIP :: ipAddressRecvd : [" + ipAddressRecvd + "]");
            appId = E12GenericUtility.checkNull(appId);
            BaseLogger.log("3", null, null, "isWhiteListIP :: appId : [" + appId + "]");
            ExtAuthApplicationBean applicationBean = getCommonDBAccess().getExtAuthApplicationInfo(appId);
            if (applicationBean != null) {
                String whiteListIP = E12GenericUtility.checkNull(applicationBean.getWhiteListIP());

                // This configured value turns off address checking for the application entirely.
                if ("NO_IP_CONF_REQUIRED".equalsIgnoreCase(whiteListIP)) {
                    BaseLogger.log("3", null, null, "Not validating ip address!");
                    return true;
                }

                if (ipAddressRecvd.length() > 0) {

                    // The resolved address can be a comma-separated forwarded chain. Each address
                    // is tried in turn against every list entry.
                    String[] ipAddressArr = ipAddressRecvd.split(",");
                    for (int outer = 0; outer < ipAddressArr.length; outer++) {
                        String ipAddress = ipAddressArr[outer];
                        BaseLogger.log("3", null, null, "isWhiteListIP :: ipAddress : before : [" + ipAddress + "]");
                        if (ipAddress != null) {
                            ipAddress = ipAddress.trim();
                            BaseLogger.log("3", null, null, "isWhiteListIP :: ipAddress : after trim : [" + ipAddress + "]");
                        }
                        BaseLogger.log("3", null, null, "isWhiteListIP :: ipAddress : [" + ipAddress + "]");
                        if (whiteListIP.length() > 0) {
                            String[] whiteListIPArr = whiteListIP.split(",");
                            for (int i = 0; i < whiteListIPArr.length; i++) {
                                String IP = E12GenericUtility.checkNull(whiteListIPArr[i]);
                                // An exact string match accepts immediately. Other entries fall
                                // through to the wildcard test and then the range test.
                                if ("".equals(IP) || !ipAddress.equals(IP)) {

                                    if ("".equals(IP) || !IP.endsWith("*")) {

                                        // The range form needs both the entry and the address to
                                        // be dotted numbers, with the entry ending in "/n".
                                        // Anything else, such as a hostname, is skipped.
                                        if ("".equals(IP) || !IP.matches("[\\d.]+\\.\\d+/\\d+") || !ipAddress.matches("[\\d.]+\\.\\d+")) {
                                            continue;
                                        } else {

                                            String ipAddressSubStr = ipAddress.substring(0, ipAddress.lastIndexOf("."));
                                            String ipSubStr = IP.substring(0, IP.lastIndexOf("."));
                                            BaseLogger.log("3", null, null, "ipAddressSubStr : [" + ipAddressSubStr + "] ipSubStr : [" + ipSubStr + "]");
                                            if (ipAddressSubStr.equals(ipSubStr)) {

                                                String ipEnd = IP.substring(IP.lastIndexOf(".") + 1);
                                                String ipAddressEnd = ipAddress.substring(ipAddress.lastIndexOf(".") + 1);
                                                BaseLogger.log("3", null, null, "ipEnd : [" + ipEnd + "], ipAddressEnd : [" + ipAddressEnd + "]");

                                                // The range is inclusive: start 5 and end 20 accept
                                                // a last octet of 12, and also 5 or 20 exactly.
                                                String[] ipRange = ipEnd.split("/");
                                                int start = Integer.parseInt(ipRange[0]);
                                                int end = Integer.parseInt(ipRange[1]);
                                                int userIP = Integer.parseInt(ipAddressEnd);
                                                BaseLogger.log("3", null, null, "Start : [" + start + "], End : [" + end + "], userIP : [" + userIP + "]");
                                                if (userIP >= start && userIP <= end) {
                                                    return true;
                                                }
                                            }
                                        }
                                    } else {
                                        IP = IP.substring(0, IP.length() - 1);
                                        if (ipAddress.startsWith(IP)) {
                                            return true;
                                        }
                                    }
                                } else {
                                    return true;
                                }
                            }
                        }
                    }

                }
                BaseLogger.log("3", null, null, "isWhiteListIP :: whiteListIp : [" + whiteListIP + "]");

            }

        } catch (Exception e) {
            BaseLogger.log("0", null, null, "Exception :: isWhiteListIP : [" + e.getMessage() + "]");
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Returns "valid", a rejection message naming the appId, or an error text. The endpoint check
     * is skipped when the address check already failed.
     */
    public String validateAppId(HttpServletRequest request, String appId, String endpoint) {
        String result = "valid";
        boolean isWhiteListIP = false, isExtAppEndpointAllowed = false;
        try {
            appId = checkNull(appId);
            isWhiteListIP = isWhiteListIP(request, appId);
            if (!isWhiteListIP) {
                result = "Requested IP not registered for AppID (" + appId + ")";
            } else {

                isExtAppEndpointAllowed = getCommonDBAccess().isExtAppEndpointAllowed(endpoint, appId);
                if (!isExtAppEndpointAllowed) {

                    result = "This service not available for the AppID (" + appId + ")";
                }
            }
        } catch (Exception e) {
            BaseLogger.log("0", null, null, "Exception : validateRequest : " + e.getMessage());
            // An exception returns the formatted error text instead of "valid", so callers
            // comparing with "valid" reject the request.
            result = getStackTrace(e);
        }
        return result;
    }

    /**
     * Only the parser's "expired" and "invalid" verdicts are turned into messages, and any other
     * return value counts as valid. A thrown exception is reported as an invalid token.
     */
    public String validateJWT(String jwt, String appId, String secretKey) {

        String result = "valid";
        try {
            String jwtResult = CryptographyUtil.parseBase64EncodedJWT(jwt, secretKey);
            if ("expired".equalsIgnoreCase(jwtResult)) {
                result = "Token has been expired";

            } else if ("invalid".equalsIgnoreCase(jwtResult)) {
                result = "Invalid Token";
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = "Invalid Token";
        }
        return result;
    }

    /**
     * Creates a new CommonDBAccessEJB on each call and wraps any construction failure in
     * BaseException.
     */
    public CommonDBAccessEJB getCommonDBAccess() throws BaseException {
        CommonDBAccessEJB ejbObj = null;
        try {
            ejbObj = new CommonDBAccessEJB();
        } catch (Exception e) {
            BaseLogger.log("0", null, null, "Exception :: VisionEDIService : getCommonDBAccess : [" + e.getMessage() + "]");
            throw new BaseException(e);
        }
        return ejbObj;
    }

    public String getStackTrace(Exception e) {
        E12GenericUtility genericUtility = new E12GenericUtility();
        return genericUtility.createErrorString(e);
    }

    public String getStackTrace(Exception e, String dataFormat) {
        E12GenericUtility genericUtility = new E12GenericUtility();
        return genericUtility.createErrorString(e,dataFormat);
    }

    public String checkNull(String input) {
        return E12GenericUtility.checkNull(input);
    }

    /**
     * Prefers the socket's remote address and falls back to forwarding headers only when that
     * address is null or empty.
     */
    public String getRequestedIP(HttpServletRequest request) {
        String ipAddress = "";
        try {
            ipAddress = request.getRemoteAddr();
            if (ipAddress == null || ipAddress.equalsIgnoreCase("") || ipAddress.length() == 0) {
                ipAddress = request.getHeader("X-FORWARDED-FOR");
            }
            if (ipAddress == null || ipAddress.equalsIgnoreCase("") || ipAddress.length() == 0) {
                ipAddress = request.getHeader("HTTP_X_FORWARDED_FOR");
            }
            if (ipAddress == null || ipAddress.equalsIgnoreCase("") || ipAddress.length() == 0) {
                ipAddress = request.getHeader("Remote_Addr");
            }
            if (ipAddress == null || ipAddress.equalsIgnoreCase("") || ipAddress.length() == 0) {

                // As the last resort, a missing X-Forwarded-For value falls back to getRemoteAddr
                // again.
                ipAddress = request.getHeader("X-Forwarded-For");
                if (ipAddress == null) {
                    ipAddress = request.getRemoteAddr();
                }
            }
            // The result passes through checkNull before it is logged and returned.
            ipAddress = E12GenericUtility.checkNull(ipAddress);
            BaseLogger.log("0", null, null, "getRequestedIP :: ipAddress : [" + ipAddress + "]");
        } catch (Exception e) {
            BaseLogger.log("0", null, null, "Exception :: getRequestedIP : [" + e.getMessage() + "]");
            e.printStackTrace();
        }
        return ipAddress;
    }

    /**
     * A null claims map gives null. Each claim is passed through checkNull before it is set on the
     * bean.
     */
    public UserInfoBean createUserInfo(HashMap<String, String> jwtData) {
        UserInfoBean basicInfo = null;
        if (jwtData != null) {
            basicInfo = new UserInfoBean();
            basicInfo.setUserType(checkNull(jwtData.get("entityType")));
            basicInfo.setEntityCode(checkNull(jwtData.get("entityCode")));
            basicInfo.setEnterprise(checkNull(jwtData.get("enterprise")));
            basicInfo.setTransDB(checkNull(jwtData.get("transDB")));
            basicInfo.setSiteCode(checkNull(jwtData.get("loginSite")));
            basicInfo.setLoginCode(checkNull(jwtData.get("userId")));
            basicInfo.setProfileId(checkNull(jwtData.get("profileId")));
        }
        return basicInfo;
    }

    /**
     * Reads the entire request body as UTF-8 text and returns it, or an empty string when there is
     * no input stream.
     */
    public String getPayloadRequestData(HttpServletRequest request) throws IOException {

        String bodyData = null;
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;

        try {
            InputStream inputStream = request.getInputStream();
            if (inputStream != null) {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                char[] charBuffer = new char[128];
                int bytesRead = -1;
                // Reads in 128-character chunks until read reports the end of the stream,
                // appending only the characters actually read.
                while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
                    stringBuilder.append(charBuffer, 0, bytesRead);
                }
            } else {
                stringBuilder.append("");
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            // The reader is closed in finally even after a read error. A failure during close is
            // rethrown as an IOException.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    throw ex;
                }
            }
        }

        bodyData = stringBuilder.toString();
        return bodyData;
    }

    /**
     * A null object or a missing key gives an empty string. getString may throw JSONException for
     * values it cannot return as a string, and that exception propagates to the caller.
     */
    public String getJsonStringValue(JSONObject inputArgJson, String key) throws JSONException {
        if (inputArgJson != null && inputArgJson.has(key)) {
            return checkNull(inputArgJson.getString(key));
        } else {
            return "";
        }
    }
}
