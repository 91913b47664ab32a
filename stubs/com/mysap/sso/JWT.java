/*
 * Stand-in for the outside JWT library com.mysap.sso.JWT, which no registry here serves.
 * It holds only the members that SAPTokenVerification calls, and does their work with java.security and org.json.
 */
package com.mysap.sso;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

public class JWT {

	private String alg = null;

	/**
	 * @return the JSON text of the header of a token made of three base64url parts
	 */
	public String parseJwtHeader(String token) throws Exception {
		String[] parts = token.split("\\.", -1);
		if (parts.length != 3)
			throw new Exception("a JWT has three parts, this token has " + parts.length);
		String header = decode(parts[0]);
		alg = new JSONObject(header).getString("alg");
		return header;
	}

	/**
	 * @return the digest size that the alg of the last parsed header names (RS256: 256), or 0
	 */
	public int getHashAlg() {
		return alg != null && alg.matches("[A-Z]{2}\\d+") ? Integer.parseInt(alg.substring(2)) : 0;
	}

	/**
	 * Verifies the RSA signature of a token with a PEM public key and rejects it once expired
	 *
	 * @return the JSON text of the payload
	 */
	public String checkRsaJwToken(String token, String verificationKey) throws Exception {
		try {
			parseJwtHeader(token);
			if (!alg.startsWith("RS"))
				throw new Exception("algorithm " + alg + " is not RSA");
			String[] parts = token.split("\\.", -1);
			byte[] key = Base64.getMimeDecoder()
					.decode(verificationKey.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", ""));
			Signature signature = Signature.getInstance("SHA" + getHashAlg() + "withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			if (!signature.verify(Base64.getUrlDecoder().decode(parts[2])))
				throw new Exception("signature does not match");
			String payload = decode(parts[1]);
			JSONObject claims = new JSONObject(payload);
			if (claims.has("exp") && claims.getLong("exp") * 1000 < System.currentTimeMillis())
				throw new Exception("token expired");
			return payload;
		} catch (Exception e) {
			throw new Exception("JWT check failed, description= " + e.getMessage(), e);
		}
	}

	private static String decode(String part) {
		return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
	}
}
