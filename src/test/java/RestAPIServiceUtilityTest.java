/*
 * Tests RestAPIServiceUtility against rows that setUp writes through TestDb into the default
 * database. Requests are dynamic proxies built by request(), which answer only the header, remote
 * address and body calls the utility needs. The first test checks the IP white list and the
 * endpoint table through validateAppId. The second signs HMAC256 tokens for validateJWT. The third
 * covers the smaller helpers: user info from JWT data, reading the payload, JSON lookup and error
 * formatting.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.utility.UserInfoBean;
import ibase.webitm.utility.RestAPIServiceUtility;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

class RestAPIServiceUtilityTest {
    /**
     * Prefix of the rejection message; each failing case must start with it, and an unknown AppID
     * gets the AppID and ")" appended.
     */
    private static final String NOT_REGISTERED = "Requested IP not registered for AppID (";
    private final RestAPIServiceUtility utility = new RestAPIServiceUtility();

    /**
     * Runs once before all tests; clearing both tables first lets reruns start from the same rows.
     */
    @BeforeAll
    static void setUp() throws Exception {
        TestDb.update("DELETE FROM EXT_AUTH_APPLICATION");
        TestDb.update("DELETE FROM EXT_APP_ENDPOINT");
        // APP1's list mixes an exact address, a wildcard octet and a "/20" entry, so one AppID
        // covers all three match forms.
        TestDb.update("INSERT INTO EXT_AUTH_APPLICATION VALUES (?, ?)", "APP1", "10.0.0.5, 192.168.1.*, 172.16.0.10/20");
        TestDb.update("INSERT INTO EXT_AUTH_APPLICATION VALUES (?, ?)", "APP2", "NO_IP_CONF_REQUIRED");
        TestDb.update("INSERT INTO EXT_APP_ENDPOINT VALUES ('APP1', '/invoice')");
        TestDb.update("INSERT INTO EXT_APP_ENDPOINT VALUES ('APP2', '/invoice')");
    }

    /** A request with the given X-FORWARDED-FOR header (or none), remote address and body. */
    private static HttpServletRequest request(String forwardedFor, String remoteAddr, String body) {
        // Only getHeader, getRemoteAddr and getInputStream are answered; any other call gets null,
        // and one with a primitive return type would throw NullPointerException.
        return (HttpServletRequest) Proxy.newProxyInstance(RestAPIServiceUtilityTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getHeader":
                        return "X-FORWARDED-FOR".equals(args[0]) ? forwardedFor : null;
                    case "getRemoteAddr":
                        return remoteAddr;
                    case "getInputStream":
                        // Each getInputStream call wraps a new stream over the body, so a second
                        // read starts again from the first byte.
                        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
                        return new ServletInputStream() {
                            public int read() {
                                return in.read();
                            }

                            public boolean isFinished() {
                                // Finished once every byte has been consumed, as available() then
                                // reaches 0.
                                return in.available() == 0;
                            }

                            public boolean isReady() {
                                return true;
                            }

                            // The listener is ignored because isReady is always true, so reads
                            // never wait.
                            public void setReadListener(ReadListener listener) {
                            }
                        };
                    default:
                        return null;
                    }
                });
    }

    /**
     * Passes an empty body, so these cases hang on the header, remote address, AppID and endpoint
     * alone.
     */
    private String validate(String forwardedFor, String remoteAddr, String appId, String endpoint) {
        return utility.validateAppId(request(forwardedFor, remoteAddr, ""), appId, endpoint);
    }

    @Test
    void validateAppIdChecksTheWhiteListAndTheEndpoint() {
        assertEquals("valid", validate(null, "10.0.0.5", "APP1", "/invoice"));
        assertEquals("valid", validate(null, "192.168.1.77", "APP1", "/invoice"));
        assertEquals("valid", validate(null, "172.16.0.20", "APP1", "/invoice"));
        assertTrue(validate(null, "172.16.0.21", "APP1", "/invoice").startsWith(NOT_REGISTERED));
        assertTrue(validate(null, "10.0.0.55", "APP1", "/invoice").startsWith(NOT_REGISTERED));
        // With the header set, the remote address still decides: an unlisted forwarded address is
        // admitted here, while the next two cases reject a listed one.
        assertEquals("valid", validate("203.0.113.9", "10.0.0.5", "APP1", "/invoice"));
        assertTrue(validate("10.0.0.5", "203.0.113.9", "APP1", "/invoice").startsWith(NOT_REGISTERED));
        assertTrue(validate("203.0.113.9, 10.0.0.5", "203.0.113.9", "APP1", "/invoice").startsWith(NOT_REGISTERED));
        // NO_IP_CONF_REQUIRED lets APP2 in from any address.
        assertEquals("valid", validate(null, "198.51.100.1", "APP2", "/invoice"));
        assertEquals(NOT_REGISTERED + "NOAPP)", validate(null, "10.0.0.5", "NOAPP", "/invoice"));
        // The address passes but /orders is not linked to APP1, so the endpoint check gives its
        // own message.
        assertEquals("This service not available for the AppID (APP1)", validate(null, "10.0.0.5", "APP1", "/orders"));
    }

    @Test
    void validateJWTChecksSignatureAndExpiry() {
        Algorithm secret = Algorithm.HMAC256("secret-key");
        // Expiry 60 seconds ahead, so the token is still live while the test runs.
        String valid = JWT.create().withClaim("userId", "U1").withExpiresAt(new Date(System.currentTimeMillis() + 60000)).sign(secret);
        String expired = JWT.create().withExpiresAt(new Date(System.currentTimeMillis() - 60000)).sign(secret);
        assertEquals("valid", utility.validateJWT(valid, "APP1", "secret-key"));
        assertEquals("Token has been expired", utility.validateJWT(expired, "APP1", "secret-key"));
        // The same token checked with a different key must fail the signature check; the malformed
        // string on the next line gives the same message.
        assertEquals("Invalid Token", utility.validateJWT(valid, "APP1", "another-key"));
        assertEquals("Invalid Token", utility.validateJWT("not.a.token", "APP1", "secret-key"));
    }

    @Test
    void requestHelpers() throws Exception {
        HashMap<String, String> jwtData = new HashMap<>();
        // The padded " APPDB " must come back as "APPDB", so createUserInfo trims transDB and maps
        // userId to the login code.
        jwtData.put("transDB", " APPDB ");
        jwtData.put("userId", "U1");
        UserInfoBean userInfo = utility.createUserInfo(jwtData);
        assertEquals("APPDB U1", userInfo.getTransDB() + " " + userInfo.getLoginCode());

        // A body over 300 characters checks that the whole stream is returned, not only its first
        // bytes.
        String body = "{\"invoice\":\"" + "x".repeat(300) + "\"}";
        assertEquals(body, utility.getPayloadRequestData(request(null, "10.0.0.5", body)));
        // A missing key yields "" rather than an exception.
        assertEquals("", utility.getJsonStringValue(new JSONObject(body), "missing"));

        // With "JSON", the trace comes back as a JSON object whose "error" value starts with the
        // exception's toString().
        String error = utility.getStackTrace(new IllegalStateException("broken"), "JSON");
        assertTrue(new JSONObject(error).getString("error").startsWith("java.lang.IllegalStateException: broken"));
    }
}
