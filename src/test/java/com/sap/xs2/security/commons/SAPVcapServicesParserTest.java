/*
 * Feeds SAPVcapServicesParser VCAP_SERVICES JSON given as a string. It checks plan-based look-ups,
 * the fall-back when only one binding is labelled xsuaa, tolerance of broken JSON, and the older
 * look-ups by tag and name, which return null or throw JSONException depending on a boolean flag.
 */
package com.sap.xs2.security.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONException;
import org.junit.jupiter.api.Test;

class SAPVcapServicesParserTest {

	private static String binding(String label, String plan, String name, String clientId) {
		return "{\"label\":\"" + label + "\",\"plan\":\"" + plan + "\",\"name\":\"" + name
				+ "\",\"tags\":[\"xsuaa\"],\"credentials\":{\"clientid\":\"" + clientId + "\"}}";
	}

	private static SAPVcapServicesParser parser(String... bindings) {
		return new SAPVcapServicesParser("{\"xsuaa\":[" + String.join(",", bindings) + "]}");
	}

	@Test
	void oneBindingAnswersWhateverTheHint() {
		SAPVcapServicesParser parser = parser(binding("xsuaa", "application", "uaa", "sb-app"),
				binding("user-provided", "broker", "other", "sb-other"));
		// Only one binding has the label xsuaa, so its value is returned even for plan broker,
		// which only the user-provided binding has.
		assertEquals("sb-app", parser.getAttribute("clientid", "broker"));
		assertNull(parser.getAttribute("clientsecret", "application"));
	}

	@Test
	void bindingsAreFoundByServicePlan() {
		SAPVcapServicesParser parser = parser(binding("xsuaa", "application", "uaa", "sb-app"),
				binding("xsuaa", "broker", "uaa-broker", "sb-broker"),
				binding("xsuaa", "space", "uaa-space-1", "sb-space-1"),
				binding("xsuaa", "space", "uaa-space-2", "sb-space-2"));
		assertEquals("sb-broker", parser.getAttribute("clientid", "broker"));
		// Two bindings with plan space make that plan ambiguous, which gives null, as does a plan
		// no binding has.
		assertNull(parser.getAttribute("clientid", "space"));
		assertNull(parser.getAttribute("clientid", "unknown"));
		assertNull(parser.getAttribute("clientsecret", "application"));
	}

	@Test
	void brokenVcapServicesFindsNothing() {
		// Truncated JSON yields null rather than an exception.
		assertNull(new SAPVcapServicesParser("{\"xsuaa\":").getAttribute("clientid", "application"));
	}

	@Test
	void deprecatedLookUps() {
		SAPVcapServicesParser parser = parser(binding("xsuaa", "application", "uaa", "sb-app"),
				binding("xsuaa", "broker", "uaa-broker", "sb-broker"));
		assertEquals("sb-app", parser.getAttribute("clientid"));
		// With no name, the application binding's sb-app answers; naming uaa-broker selects that
		// binding instead.
		assertEquals("sb-app", parser.getAttribute("clientid", false, "xsuaa", null));
		assertEquals("sb-broker", parser.getAttribute("clientid", false, "xsuaa", "uaa-broker"));
		assertNull(parser.getAttribute("clientsecret"));
		// With the flag set to true, a missed attribute throws JSONException instead of returning
		// null.
		assertThrows(JSONException.class, () -> parser.getAttribute("clientsecret", true));
		assertNull(parser.getAttribute("clientid", false, "xsuaa", "unknown"));
		assertThrows(JSONException.class, () -> parser.getAttribute("clientid", true, "xsuaa", "unknown"));
	}

	@Test
	void deprecatedLookUpWithoutXsuaaTag() {
		// No binding carries the xsuaa tag, so the tag look-up finds nothing.
		SAPVcapServicesParser parser = new SAPVcapServicesParser("{\"db\":[{\"tags\":[\"hana\"]}]}");
		assertNull(parser.getAttribute("clientid"));
		assertThrows(JSONException.class, () -> parser.getAttribute("clientid", true));
	}
}
