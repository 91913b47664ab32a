/*
 * Command-line check of one access token. It reads the xsuaa binding for the given service plan
 * from VCAP_SERVICES and verifies the token with the trust ACL loaded. It then decodes the token's
 * claims into a SAPUserDetails and prints it. Exit code 2 means wrong usage and 1 a rejected
 * token.
 */
package example;

import com.sap.xs2.security.commons.SAPTokenVerification;
import com.sap.xs2.security.commons.SAPUserDetails;
import com.sap.xs2.security.commons.SAPVcapServicesParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;

/*
 * Verifies an access token against the xsuaa binding in VCAP_SERVICES and prints the user it carries
 */
public class VerifyToken extends SAPTokenVerification {

	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: VerifyToken <service plan> <access token>");
			System.exit(2);
		}
		String token = args[1];

		SAPVcapServicesParser vcapServices = new SAPVcapServicesParser();
		HashMap<String, String> binding = new HashMap<>();
		// The four attributes become xs.uaa.* keys, the form the binding map passed to verifyToken
		// uses; an attribute the parser cannot find is stored as a null value.
		for (String attribute : new String[] { "verificationkey", "clientid", "identityzoneid", "trustedclientidsuffix" })
			binding.put("xs.uaa." + attribute, vcapServices.getAttribute(attribute, args[0]));

		VerifyToken verification = new VerifyToken();
		// The ACL has to be loaded before verifyToken runs; without it, a token from another
		// client or zone is rejected.
		verification.readAclFromEnvironment();
		try {
			// isJwtToken is what stores the kid and alg id that the next line prints, so it must
			// be called before getKid and getJwtAlgId.
			if (verification.isJwtToken(token))
				System.out.println("kid: " + verification.getKid() + ", alg id: " + verification.getJwtAlgId());
			System.out.println("verifyToken: " + verification.verifyToken(token, binding));

			// Decoding is reached only when verifyToken did not throw. A missing scope claim gives
			// an empty authority list, while a missing user_name or exp makes org.json throw.
			JSONObject claims = verification.decodeToken(token);
			List<GrantedAuthority> authorities = new ArrayList<>();
			JSONArray scope = claims.optJSONArray("scope");
			for (int i = 0; scope != null && i < scope.length(); i++)
				authorities.add(new SimpleGrantedAuthority(scope.getString(i)));

			SAPUserDetails user = new SAPUserDetails(claims.getString("user_name"), authorities);
			user.setEmail(claims.optString("email", null));
			user.setExpirationTime(claims.getLong("exp"));
			user.setSource(SAPUserDetails.Source.classify(null));
			user.setAccessToken(new DefaultOAuth2AccessToken(token));
			System.out.println("user: " + user.getName() + " <" + user.getEmail() + ">, authorities: "
					+ user.getAuthorities() + ", authenticated: " + user.isAuthenticated());
		} catch (InvalidTokenException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
