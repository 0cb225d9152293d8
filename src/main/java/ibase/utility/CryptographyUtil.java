package ibase.utility;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;

public class CryptographyUtil {
	/**
	 * Verifies the token's HMAC-SHA256 signature with secretKey and its expiry. Returns "expired",
	 * "invalid" (wrong signature or malformed token), or else the token's claims as JSON text.
	 */
	public static String parseBase64EncodedJWT(String jwt, String secretKey) {
		try {
			DecodedJWT decoded = JWT.require(Algorithm.HMAC256(secretKey)).build().verify(jwt);
			return new String(Base64.getUrlDecoder().decode(decoded.getPayload()), StandardCharsets.UTF_8);
		} catch (TokenExpiredException e) {
			return "expired";
		} catch (JWTVerificationException e) {
			return "invalid";
		}
	}
}
