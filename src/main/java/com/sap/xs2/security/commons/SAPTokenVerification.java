/*
 * Verifies a JWT access token locally against the values of a service binding. isJwtToken parses
 * the header through the JWT library and keeps the header and the hash algorithm id.
 * verifyTokenSignature checks the RSA signature against the binding's verification key and stores
 * the payload. verifyToken then decodes that payload and compares client_id and zid with the
 * binding and with the optional trust ACL. Because header, algorithm id and payload live in
 * instance fields, each new token overwrites the previous results. readAclFromEnvironment must
 * have run before verifyToken for ACL entries to count.
 */
package com.sap.xs2.security.commons;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mysap.sso.JWT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;

/*
 * This class provides methods to verify a JWT locally without calling the UAA
 */
public class SAPTokenVerification {

	// environment variable (or system property) holding the JWT trust ACL
	protected static final String ACL = "SAP_JWT_TRUST_ACL";

	/**
	 * Filled by readAclFromEnvironment; when empty, checkZoneAndClientId ends in the binding-only
	 * error messages instead of searching entries.
	 */
	protected List<JwtTrustACLEntry> clientZoneACL = new ArrayList<>();

	/**
	 * Created lazily by isJwtToken or verifyToken and reused for every later token.
	 */
	private JWT jwtLibrary = null;
	/**
	 * Set by isJwtToken and null until a header has been parsed, which getKid treats as no kid.
	 */
	private String jwtHeader = null;
	/**
	 * Set only by a successful verifyTokenSignature and read by verifyToken right after it.
	 */
	private String jwtPayload = null;
	/**
	 * Zero until isJwtToken succeeds for the first time.
	 */
	private int jwtAlgId = 0;

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Check if an access token is a JWT token by parsing its header with the JWT library
	 */
	public boolean isJwtToken(String accessToken) {
		// Any exception, including a failed library load, is reported as "not a JWT" instead of
		// being propagated.
		try {
			if (jwtLibrary == null)
				jwtLibrary = loadJwtLibrary();
			jwtHeader = jwtLibrary.parseJwtHeader(accessToken);
			jwtAlgId = jwtLibrary.getHashAlg();
		} catch (Exception e) {
			logger.debug("parseJwtHeader returned exception: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Decodes the cached header as JSON and returns its "kid" string. Returns null when no header
	 * was parsed or the key is absent. A header that is not JSON throws InvalidTokenException
	 * through decodeStringSafe.
	 */
	public String getKid() {

		if (jwtHeader == null)
			return null;

		JSONObject header = decodeStringSafe(jwtHeader);
		if (header.has("kid")) {
			try {
				return header.getString("kid");
			} catch (JSONException e) {
				logger.error("invalid json parsed with exception: " + e.getMessage());
				return null;
			}
		} else {
			return null;
		}
	}

	public int getJwtAlgId() {
		return this.jwtAlgId;
	}

	/**
	 * The order is required: isJwtToken fills the header, verifyTokenSignature fills jwtPayload,
	 * and only then can the claims be decoded. A token failing either step throws before any claim
	 * is read. The binding map supplies the verification key, client id, identity zone id and
	 * optional trusted client id suffix.
	 */
	protected boolean verifyToken(String accessToken, HashMap<String, String> binding) {

		// Loading here lets a library failure propagate as InvalidTokenException; isJwtToken would
		// instead swallow it and report "No JWT received".
		if (jwtLibrary == null)
			jwtLibrary = loadJwtLibrary();

		if (!isJwtToken(accessToken)) {
			logger.warn("No JWT received");
			throw new InvalidTokenException("No JWT received");
		}

		// A binding without a verification key throws IllegalStateException, not
		// InvalidTokenException.
		verifyTokenSignature(this.jwtLibrary, accessToken, binding.get("xs.uaa.verificationkey"));

		JSONObject json = decodeStringSafe(this.jwtPayload);
		// A missing client_id or zid claim raises JSONException, which becomes
		// InvalidTokenException below.
		try {
			// verify client ID and identity zone ID
			return checkZoneAndClientId(json.getString("client_id"), json.getString("zid"),
					binding.get("xs.uaa.clientid"), binding.get("xs.uaa.identityzoneid"),
					binding.get("xs.uaa.trustedclientidsuffix"));

		} catch (JSONException e) {
			logger.warn("Token parsing error", e);
			logger.warn("accessToken (signature removed): " + SAPOfflineTokenServices.stripSignature(accessToken));
			throw new InvalidTokenException("Invalid zone or clientID in access token", e);
		}

	}

	/**
	 * loads the JWT library
	 *
	 * @return an initialized and ready-to-use JWT library
	 */
	private JWT loadJwtLibrary() {
		try {
			return new JWT();
		} catch (Throwable ex) {
			logger.error("Error in loading the JWT library", ex);
			throw new InvalidTokenException("Error in loading the JWT library", ex);
		}
	}

	/**
	 * On failure, the library message is cut to the text after ", description= " and is used as
	 * the exception message only if it is longer than 5 characters. Otherwise a generic message is
	 * thrown. For example, "code=5, description= bad signature" yields "bad signature".
	 */
	private void verifyTokenSignature(JWT jwt, String accessToken, String verificationKey) {

		if (verificationKey == null)
			throw new IllegalStateException("No verification key available");

		try {
			// sets jwtPayload instance variable
			jwtPayload = jwt.checkRsaJwToken(accessToken, verificationKey);
			return;
		} catch (Exception e) {

			String errorDescription = e.getMessage();

			if (errorDescription != null) {
				logger.debug("evalJWToken returned exception: " + errorDescription);

				// The test is > 0, so a marker at position 0 is not stripped; 15 is the marker's
				// length.
				if (errorDescription.indexOf(", description= ") > 0)
					errorDescription = errorDescription
							.substring(errorDescription.indexOf(", description= ") + 15);

				// Messages of 5 characters or fewer are too short to use and fall through to the
				// generic message.
				if (errorDescription != null && errorDescription.length() > 5) {
					logger.debug("accessToken (signature removed): "
							+ SAPOfflineTokenServices.stripSignature(accessToken));
					throw new InvalidTokenException(errorDescription, e);
				}
			}
			logger.debug("accessToken (signature removed): " + SAPOfflineTokenServices.stripSignature(accessToken));
			throw new InvalidTokenException("Cannot verify signature of access token", e);
		}
	}

	/**
	 * Turns a JSON parse failure into InvalidTokenException, so callers need no JSONException
	 * handling.
	 */
	private JSONObject decodeStringSafe(String payload) {
		try {
			return new JSONObject(payload);
		} catch (JSONException e) {
			logger.error("Cannot JSON decode access token: " + e.getMessage());
			logger.error("Json string: " + payload);
			throw new InvalidTokenException("Cannot decode JSON string ", e);
		}
	}

	/**
	 * JwtHelper.decode only splits and decodes the token; the signature is not checked here.
	 */
	protected JSONObject decodeToken(String accessToken) {
		String claims = JwtHelper.decode(accessToken).getClaims();
		JSONObject json;
		try {
			json = new JSONObject(claims);
		} catch (JSONException e) {
			logger.error("Cannot JSON decode access token: " + e.getMessage());
			logger.error("accessToken (signature removed): " + SAPOfflineTokenServices.stripSignature(accessToken));
			throw new InvalidTokenException("Cannot JSON decode access token ", e);
		}
		return json;
	}

	/*
	 * parse the ACL from environment variable and add to clientZoneACL
	 */
	protected void readAclFromEnvironment() {
		String jwtTrustACL = null;
		try {

			// The environment variable takes precedence; the system property is read only when the
			// variable is unset.
			jwtTrustACL = System.getenv(SAPTokenVerification.ACL);
			if (jwtTrustACL == null && System.getProperty(SAPTokenVerification.ACL) != null)
				jwtTrustACL = System.getProperty(SAPTokenVerification.ACL);

			if (jwtTrustACL != null) {
				logger.info(String.format("Parsing %s (value: %s)", SAPTokenVerification.ACL, jwtTrustACL));
				ObjectMapper mapper = new ObjectMapper();

				// The value must be a JSON array of entries. If it is malformed, the IOException
				// is only logged and the list stays unchanged, because nothing is added before
				// parsing completes.
				JwtTrustACLEntry[] aclValueArray = mapper.readValue(jwtTrustACL, JwtTrustACLEntry[].class);
				for (JwtTrustACLEntry aclEntry : aclValueArray) {
					// An entry without an identity zone is matched against the zone "uaa". Entries
					// are appended, so a second call adds them again.
					if (aclEntry.identityzone == null)
						aclEntry.identityzone = "uaa";
					this.clientZoneACL.add(aclEntry);
				}
			}

		} catch (IOException ex) {
			logger.error(String.format("Error parsing %s (value: %s)", SAPTokenVerification.ACL, jwtTrustACL));
		}
	}

	/**
	 * Tries three rules in turn: the binding's client id together with its zone, or that client id
	 * alone when it contains "!t"; then the binding's trusted suffix; then the ACL. Whenever no
	 * rule applies, it throws InvalidTokenException naming the values that differ.
	 */
	private boolean checkZoneAndClientId(String tokenClientId, String tokenIdentityZone, String bindingClientId,
			String bindingIdentityZone, String bindingTrustedClientIdSuffix) {

		// bound client in the bound identity zone, or a client id containing "!t" in any zone
		if (tokenClientId.equals(bindingClientId) && (tokenIdentityZone.equals(bindingIdentityZone)
				|| tokenClientId.contains("!t"))) {
			return false;
		}

		// client id ending with the trusted suffix of the binding
		if (bindingTrustedClientIdSuffix != null && tokenClientId.endsWith(bindingTrustedClientIdSuffix)) {
			return false;
		}

		// If there is a JWT trust ACL for client and identity zone in
		// environment variable then check it
		if (this.clientZoneACL != null && !this.clientZoneACL.isEmpty()) {
			for (JwtTrustACLEntry aclEntry : this.clientZoneACL) {

				// The client must equal the entry's clientid or the entry must be "*". The zone
				// must equal the entry's zone, be "*", or meet the pattern rule. The pattern is
				// compared as literal text, not evaluated as a regex. With the pattern entry, zone
				// "abc" matches and "_sys" does not.
				if ((tokenClientId.equals(aclEntry.clientid) || "*".equals(aclEntry.clientid))
						&& (tokenIdentityZone.equals(aclEntry.identityzone)
								|| "*".equals(aclEntry.identityzone)
								// pattern entry matches any zone not starting with '_'
								|| (!tokenIdentityZone.startsWith("_") && "^[^_].*$".equals(aclEntry.identityzone)))) {
					return true;
				}
			}

			// Reached only when the ACL has entries and none of them matched.
			throw new InvalidTokenException("Client Id \"" + tokenClientId + "\" and/or Identity Zone \""
					+ tokenIdentityZone + "\" of the access token does/do not match with the "
					+ "Client Id \"" + bindingClientId + "\" and Identity Zone \"" + bindingIdentityZone
					+ "\" of the current application. No match found " + "in JWT trust ACL (" + ACL + ")");
		}

		else if (!tokenClientId.equals(bindingClientId))
			throw new InvalidTokenException("Client Id of the access token \"" + tokenClientId
					+ "\" does not match with the " + "OAuth Client Id \"" + bindingClientId + "\" "
					+ "of the application. No JWT trust ACL (" + ACL + ") specified in environment.");
		else
			throw new InvalidTokenException("Identity Zone of the access token \"" + tokenIdentityZone
					+ "\" does not match with the " + "Identity Zone \"" + bindingIdentityZone
					+ "\" of the application. No JWT trust ACL (" + ACL + ") specified in environment");

	}
}
