/*
 * Tests SAPTokenVerification with tokens signed on the fly by a freshly generated RSA key pair,
 * whose public half is put into the binding map as a PEM key. The helpers build an RS256 header
 * with kid key-1, sign header.payload with SHA256withRSA and bind the app to client sb-app in zone
 * uaa with the trusted suffix |sb-app. ACL cases set the ACL system property only while
 * readAclFromEnvironment runs, so each verifier keeps its own ACL and no later test inherits it.
 */
package com.sap.xs2.security.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;

class SAPTokenVerificationTest {

	/**
	 * The key pair is generated once per class load; every token and binding shares it, so valid
	 * signatures verify.
	 */
	private static final KeyPair KEYS = generateKeys();
	/**
	 * Epoch seconds one hour ahead, since exp claims count seconds; the exp of 1 used later is
	 * long past.
	 */
	private static final long FUTURE = System.currentTimeMillis() / 1000 + 3600;

	private static KeyPair generateKeys() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * JWT parts use url-safe base64 without padding.
	 */
	private static String base64(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String sign(String claims) throws Exception {
		// The signed content is header.payload in ASCII, and the signature becomes the third part.
		String content = base64("{\"alg\":\"RS256\",\"kid\":\"key-1\",\"typ\":\"JWT\"}") + "." + base64(claims);
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(KEYS.getPrivate());
		signature.update(content.getBytes(StandardCharsets.US_ASCII));
		return content + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
	}

	private static String token(String clientId, String zone) throws Exception {
		// The claims are built by concatenation, so ids containing quotes would break the JSON.
		return sign("{\"client_id\":\"" + clientId + "\",\"zid\":\"" + zone + "\",\"exp\":" + FUTURE + "}");
	}

	private static HashMap<String, String> binding(String clientId) {
		HashMap<String, String> binding = new HashMap<>();
		// The MIME encoder wraps lines, giving a PEM body between the two markers.
		binding.put("xs.uaa.verificationkey", "-----BEGIN PUBLIC KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(KEYS.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----");
		binding.put("xs.uaa.clientid", clientId);
		binding.put("xs.uaa.identityzoneid", "uaa");
		// The suffix lets a client id ending in |sb-app pass, as other-app|sb-app does in
		// boundClientsPass.
		binding.put("xs.uaa.trustedclientidsuffix", "|sb-app");
		return binding;
	}

	private static SAPTokenVerification trusting(String acl) {
		System.setProperty(SAPTokenVerification.ACL, acl);
		try {
			SAPTokenVerification verification = new SAPTokenVerification();
			verification.readAclFromEnvironment();
			return verification;
		} finally {
			// Clearing in finally keeps the property from leaking into other tests even if reading
			// throws.
			System.clearProperty(SAPTokenVerification.ACL);
		}
	}

	private static String rejection(SAPTokenVerification verification, String token) {
		// Always verifies against sb-app's binding and returns only the exception message for
		// comparison.
		return assertThrows(InvalidTokenException.class, () -> verification.verifyToken(token, binding("sb-app")))
				.getMessage();
	}

	@Test
	void jwtHeaderIsInspected() throws Exception {
		SAPTokenVerification verification = new SAPTokenVerification();
		// The header alg RS256 yields the alg id 256 asserted below.
		assertTrue(verification.isJwtToken(token("sb-app", "uaa")));
		assertEquals("key-1", verification.getKid());
		assertEquals(256, verification.getJwtAlgId());
		assertFalse(verification.isJwtToken("not a token"));
	}

	@Test
	void boundClientsPass() throws Exception {
		SAPTokenVerification verification = new SAPTokenVerification();
		// These three tokens are accepted by the binding itself: the bound client, a bound client
		// with a !t1 suffix in a tenant zone, and a client ending in the trusted suffix.
		// verifyToken returns false for them; it returns true only when the ACL admits a token, as
		// in trustAclAdmitsOtherClients.
		assertFalse(verification.verifyToken(token("sb-app", "uaa"), binding("sb-app")));
		assertFalse(verification.verifyToken(token("sb-app!t1", "tenant-zone"), binding("sb-app!t1")));
		assertFalse(verification.verifyToken(token("other-app|sb-app", "tenant-zone"), binding("sb-app")));
	}

	@Test
	void badTokensAreRejected() throws Exception {
		SAPTokenVerification verification = new SAPTokenVerification();
		String[] parts = token("sb-app", "uaa").split("\\.");
		// Keeps the original header and signature but swaps the payload, so the signature no
		// longer matches.
		String tampered = parts[0] + "." + base64("{\"client_id\":\"sb-app\",\"zid\":\"uaa\"}") + "." + parts[2];
		assertEquals("signature does not match", rejection(verification, tampered));
		assertEquals("token expired", rejection(verification, sign("{\"client_id\":\"sb-app\",\"zid\":\"uaa\",\"exp\":1}")));
		assertEquals("No JWT received", rejection(verification, "not a token"));
		// A token without a zid claim fails the zone and client check.
		assertEquals("Invalid zone or clientID in access token",
				rejection(verification, sign("{\"client_id\":\"sb-app\",\"exp\":" + FUTURE + "}")));

		HashMap<String, String> noKey = binding("sb-app");
		noKey.remove("xs.uaa.verificationkey");
		// A binding missing its verification key raises IllegalStateException, not
		// InvalidTokenException.
		assertThrows(IllegalStateException.class, () -> verification.verifyToken(token("sb-app", "uaa"), noKey));
	}

	@Test
	void otherClientOrZoneWithoutAclIsRejected() throws Exception {
		SAPTokenVerification verification = new SAPTokenVerification();
		assertTrue(rejection(verification, token("sb-other", "uaa")).startsWith("Client Id of the access token"));
		assertTrue(rejection(verification, token("sb-app", "zone-2")).startsWith("Identity Zone of the access token"));
	}

	@Test
	void trustAclAdmitsOtherClients() throws Exception {
		HashMap<String, String> binding = binding("sb-app");
		assertTrue(trusting("[{\"clientid\":\"sb-other\",\"identityzone\":\"zone-2\"}]")
				.verifyToken(token("sb-other", "zone-2"), binding));

		// An entry without identityzone admits only zone uaa, the binding's zone, and rejects
		// zone-2 with an ACL message.
		SAPTokenVerification uaaOnly = trusting("[{\"clientid\":\"sb-other\"}]");
		assertTrue(uaaOnly.verifyToken(token("sb-other", "uaa"), binding));
		assertTrue(rejection(uaaOnly, token("sb-other", "zone-2")).endsWith("No match found in JWT trust ACL (SAP_JWT_TRUST_ACL)"));

		// An asterisk in both fields admits any client in any zone.
		assertTrue(trusting("[{\"clientid\":\"*\",\"identityzone\":\"*\"}]").verifyToken(token("sb-any", "_zone"), binding));

		// The zone pattern ^[^_].*$ admits zone-2 but not _zone, which starts with an underscore.
		SAPTokenVerification pattern = trusting("[{\"clientid\":\"sb-other\",\"identityzone\":\"^[^_].*$\"}]");
		assertTrue(pattern.verifyToken(token("sb-other", "zone-2"), binding));
		rejection(pattern, token("sb-other", "_zone"));
	}

	@Test
	void malformedAclIsIgnored() {
		// Truncated ACL JSON leaves the ACL empty instead of throwing.
		assertTrue(trusting("[{\"clientid\":").clientZoneACL.isEmpty());
	}

	@Test
	void tokenIsDecodedWithoutVerification() throws Exception {
		SAPTokenVerification verification = new SAPTokenVerification();
		assertEquals("zone-2", verification.decodeToken(token("sb-app", "zone-2")).getString("zid"));
		// The header and signature decode, but the payload is not JSON, so decodeToken throws
		// InvalidTokenException.
		String notJson = base64("{\"alg\":\"RS256\"}") + "." + base64("not json") + ".c2ln";
		assertThrows(InvalidTokenException.class, () -> verification.decodeToken(notJson));
	}
}
