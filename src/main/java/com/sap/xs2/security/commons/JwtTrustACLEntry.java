/*
 * Public fields hold one client id and identity zone pair of the trust ACL.
 */
package com.sap.xs2.security.commons;

/*
 * One entry of the JWT trust ACL (SAP_JWT_TRUST_ACL): a client id trusted in an identity zone
 */
public class JwtTrustACLEntry {

	public String clientid;
	public String identityzone;
}
