/*
 * Reads credentials of service bindings from the VCAP_SERVICES JSON, taken from the environment or
 * passed in as a string. The constructor runs parseVcapServices. It indexes credentials by service
 * plan for every binding labelled xsuaa whose tags include xsuaa, and drops any plan bound more
 * than once. getAttribute(name, plan) reads from that index. The deprecated overloads instead
 * search the raw JSON by tag, label or name, and cache the chosen credentials with the label and
 * name used. They search again only when label or name change. A missing value yields an empty
 * index; a parse error is logged and keeps only what was indexed before it.
 */
package com.sap.xs2.security.commons;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class provides access to the VCAP_SERVICES environment variable
 * by parsing the JSON structure and locating service bindings with tag
 * xsuaa and service plan used as a hint.
 */
public class SAPVcapServicesParser {

	/**
	 * Raw JSON text; replaced by an empty object when the variable is absent, so parsing always
	 * has an object to read.
	 */
	protected String vcapServices = null;
	/**
	 * Credentials chosen by the last deprecated lookup; null forces a new search.
	 */
	private JSONObject credentials = null;
	/**
	 * Label and name of the last deprecated lookup, compared to decide whether the cached
	 * credentials still apply.
	 */
	protected String jsonLabel = null;
	protected String jsonName = null;

	/**
	 * Maps a plan name to its credentials. It is built once per construction, and a plan bound
	 * twice is removed and never re-added.
	 */
	private Map<String, JSONObject> credentialsMap = null;

    private final Logger logger = LoggerFactory.getLogger(SAPVcapServicesParser.class);

	public SAPVcapServicesParser() {
		vcapServices = System.getenv("VCAP_SERVICES");
		parseVcapServices();
	}

	protected SAPVcapServicesParser(String vcapServices) {
		this.vcapServices = vcapServices;
		parseVcapServices();
	}


	/**
	 * Extracts a map containing service plan credentials
	 * with tag xsuaa and service plan set.
	 * Multiple bindings with same service plan is not supported!
	 * Multiple bindings with different service plan is ok.
	 */
	private void parseVcapServices() {

		if(vcapServices == null) {
			vcapServices = new JSONObject().toString();
			logger.warn("Environment variable VCAP_SERVICES not set");
		}

		credentialsMap = new HashMap<>();

		try {
			JSONObject vcapServicesObject = new JSONObject (vcapServices);
			Set<String> duplicatePlans = new HashSet<String>();
			// Every top-level value must be an array; any other value throws JSONException and
			// ends the whole parse.
			Iterator<String> iter = vcapServicesObject.keys();
			while (iter.hasNext()) {
				JSONArray bindingArray = vcapServicesObject.getJSONArray(iter.next());
				for (int i=0; i<bindingArray.length(); i++) {
					JSONObject binding = bindingArray.getJSONObject(i);
					// A binding without a tags array also ends the whole parse through the outer
					// catch, not just this binding.
					JSONArray tags = binding.getJSONArray("tags");
					boolean tagFound = false;
					for(int j=0; j<tags.length(); j++) {
						if(tags.getString(j).equals("xsuaa")) {
							tagFound = true;
						}
					}
					String plan = null;
					// Bindings without a label or plan, or with a label other than xsuaa, are
					// skipped one by one without ending the parse.
					try {
						// only allow service plan from bindings where label is xsuaa
						if(!binding.getString("label").equals("xsuaa")) {
							continue;
						}
						plan = binding.getString("plan");
					} catch(JSONException e) {
						continue;
					}
					JSONObject credentials = binding.getJSONObject("credentials");

					// if we have a service binding tagged with xsuaa and a service plan
					// construct hash table with it
					if(tagFound && plan != null && credentials != null) {
						// duplicatePlans remembers every plan already seen twice. With plans a, a,
						// a, the second binding removes a and the third cannot put it back.
						if(duplicatePlans.contains(plan) || credentialsMap.containsKey(plan)){
							duplicatePlans.add(plan);
							credentialsMap.remove(plan);
							logger.warn("VCAP_SERVICES: Multiple bindings for service plan \"" + plan + "\" found. This is not supported.");
						} else {
							credentialsMap.put(plan, credentials);
						}
					}
				}
			}

		} catch (JSONException e) {
			logger.warn("VCAP_SERVICES: Parsing failed.");			
		}
	}

	/**
	 * Provides access to service binding by service plan hint
	 * @param attributeName name of the credential attribute
	 * @param servicePlanHint service plan the attributeName belongs to
	 * @return value of requested attribute or null if service plan hint could not be matched to exactly one binding
	 */
	public String getAttribute(String attributeName, String servicePlanHint) throws JSONException {

		// special case - only one hash entry - then service plan will not be checked
		if(credentialsMap.size() == 1) {
			logger.info("VCAP_SERVICES: Only one applicable binding exists, service plan hint \"" + servicePlanHint + "\" is not used");
			// With exactly one indexed binding, the hint is replaced by that binding's plan, so
			// any hint, null included, resolves to it.
			servicePlanHint = credentialsMap.keySet().iterator().next();
		}

		// Covers an unknown hint, a plan dropped as a duplicate, and an empty index.
		if(!credentialsMap.containsKey(servicePlanHint)) {
			logger.warn("VCAP_SERVICES: No binding (or multiple bindings) for service plan \"" + servicePlanHint + "\" found");
			return null;
		}

		// search within HashMap for hint
		try {
			// A missing attribute gives null here instead of an exception.
			return credentialsMap.get(servicePlanHint).getString(attributeName);
		} catch(JSONException e) {
			logger.info("VCAP_SERVICES: Attribute \"" + attributeName + "\" does not exist in binding for service plan \"" + servicePlanHint + "\"");
			return null;
		}
	}

	/**
	 * Gets attribute value for a given name from the first array entry associated with tag xsuaa
	 * @param name
	 * @return value of the attribute or null if not found
	 * @deprecated
	 */
	@Deprecated
	public String getAttribute(String name) throws JSONException {
		// required is false, so a missing binding or attribute gives null.
		return getAttribute(name, false);
	}

	/**
	 * Gets attribute value for a given name from the first array entry associated with tag xsuaa.
	 * if the binding or attribute is not found, required determines behavior
	 *    false: null is being returned
	 *    true:  JSONException is thrown
	 * @param name
	 * @param required - if true will throw an exception
	 * @return value of the attribute or null if not found
	 * @throws JSONException if the name is not found and required is true
	 * @deprecated
	 */
	@Deprecated
	public String getAttribute(String name, boolean required) throws JSONException {
		// No label and no name select the search by tag.
		return getAttribute(name, required, null, null);
	}

	/**
	 * Gets attribute value for a given name
	 * arguments jsonLabel and jsonName influence behaviour
	 *    <jsonLabel:null>,<jsonName:null>		as sequential search on json for tag xsuaa		
	 *    <jsonLabel:jsonName>,<jsonName:null>	as json array, get credentials from index 0
	 *    <jsonLabel:jsonName>,<jsonName:name>	as json array, get credentials from entry with name
	 * if a vcap service binding is not found, required determines behavior
	 *    false: null is being returned
	 *    true:  JSONException is thrown
	 * @param name
	 * @param required - if true will throw an exception
	 * @param jsonLabel - json label of the JSON array
	 * @param jsonName - the to be selected instance, if null use first entry
	 * @return value of the attribute or null if not found
	 * @throws JSONException if the name is not found and required is true
	 * @deprecated
	 */
	@Deprecated
	public String getAttribute(String name, boolean required, String jsonLabel, String jsonName) throws JSONException {

		// The cached credentials are reused only if the previous lookup used the same label and
		// name. Otherwise they are cleared and searched for again.
		if (isVcapServicesParsingRequired(jsonLabel, jsonName)) {
			this.jsonLabel = jsonLabel;
			this.jsonName = jsonName;
			credentials = null;
			// Parsed again from the raw text on every new search. A label that is not an array, or
			// an empty array when no name is given, throws JSONException whatever required says.
			JSONObject vcap = new JSONObject( vcapServices );
			JSONObject prop = null;
			if (jsonLabel == null) {
				// without a search string, simply return the first tag value that is found
				prop = searchJSONObject( vcap, "xsuaa", required );
			} else {
				JSONArray arr = vcap.getJSONArray(jsonLabel);
				if (jsonName == null) {
					// take 1st entry
					prop = arr.getJSONObject(0);
					if (arr.length() > 1)
						logger.warn("VCAP_SERVICES: array " + jsonLabel + " contains more than 1 entry, reading 1st entry ok?");
				} else {
					// search within the jsonLabel Array using the name attribute
					prop = getJSONObjectFromName( arr, jsonName, required );
				}
			}
			// Only the searches with required false return null here. credentials stays null, so
			// the next call searches again.
			if (prop == null)
				return null;
			// A chosen entry without a credentials object throws JSONException whatever required
			// says.
			credentials = prop.getJSONObject("credentials");
		}

		String value = null;
		try {
			// When required is false, a missing attribute is swallowed and null is returned.
			value = credentials.getString(name);
		} catch (JSONException e) {
			if (required) {
				logger.error( "Could not find required credential attribute " + name );
				throw e;
			}
		}
		return value;
	}

	/**
	 * check if we have to refresh the values (aka parsing)
	 * @param jsonLabel
	 * @param jsonName
	 * @return boolean indicated if reparsing is required
	 */
	private boolean isVcapServicesParsingRequired(String jsonLabel, String jsonName) {

		if (credentials == null)
			return true;
		if (!Objects.equals(this.jsonLabel,jsonLabel))
			return true;
		if (!Objects.equals(this.jsonName,jsonName))
			return true;

		return false;
	}

	/**
	 * from all service arrays, get the first entry which contains the tag xsuaa
	 * @param jsonObject
	 * @param tag used in the error message
	 * @param required
	 * @return jsonObj or null if search failed and required is false
	 * @throws JSONException
	 */
	private JSONObject searchJSONObject(JSONObject jsonObject, String tag, boolean required) throws JSONException {
		// Checks the arrays in the key order of the JSONObject, so with several xsuaa-tagged
		// bindings the one returned depends on that order.
		Iterator<String> iter = jsonObject.keys();
		while (iter.hasNext()) {
			JSONObject foundObject = getJSONObjectFromTag(jsonObject.getJSONArray(iter.next()), "xsuaa");
			if (foundObject != null)
				return foundObject;
		}
		if (required) {
			String msg = "Could not find entry with tag " + tag;
			logger.error(msg);
			throw new JSONException(msg);
		} else {
			return null;
		}
	}

    /**
    * get JSONObject with given tag
    * @param jsonArray
    * @param tag
    * @return jsonObj or null if search failed
    */
	private JSONObject getJSONObjectFromTag(JSONArray jsonArray, String tag) throws JSONException {

		for(int i=0; i<jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			// An entry without a tags array throws JSONException, which ends the search across all
			// arrays.
			JSONArray tags = jsonObj.getJSONArray("tags");

			for(int j=0; j<tags.length(); j++) {
				if(tags.getString(j).equals(tag))
					return jsonObj;
			}
		}

		return null;
	}

	/**
	    * get JSONObject with given name
	    * @param jsonArray
	    * @param name
	    * @param required
	    * @return jsonObj or null if search failed
	    */
	private JSONObject getJSONObjectFromName(JSONArray jsonArray, String name, boolean required) throws JSONException {

		for(int i=0; i<jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			// An entry without a name throws JSONException before later entries are checked.
			if (jsonObj.getString("name").equals(name))
				return jsonObj;
		}

		if (required) {
			String msg = "Could not find entry with name " + name;
			logger.error(msg);
			throw new JSONException(msg);
		} else {
			return null;
		}
	}

}
