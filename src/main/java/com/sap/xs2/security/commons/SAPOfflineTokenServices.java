/*
 * Cuts a JWT at its last dot so it can be logged without its signature.
 */
package com.sap.xs2.security.commons;

public class SAPOfflineTokenServices {

	/**
	 * Removes the signature part of a JWT, so that no signature reaches a log
	 */
	public static String stripSignature(String token) {
		int signatureStart = token.lastIndexOf('.');
		// For example, "a.b.c" gives "a.b", and a token with no dot comes back unchanged.
		return signatureStart < 0 ? token : token.substring(0, signatureStart);
	}
}
