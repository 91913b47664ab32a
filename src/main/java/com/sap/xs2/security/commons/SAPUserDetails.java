/*
 * Spring Security authentication token for a user taken from an OAuth2 access token. It also holds
 * further application access tokens, keyed by target. The Jackson creator rebuilds it from
 * username and authorities, deserialising each authority as SimpleGrantedAuthority. Setters fill
 * the other attributes afterwards. getName and getPrincipal both return the username, and the
 * credentials are a fixed placeholder.
 */
package com.sap.xs2.security.commons;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collection;
import java.util.HashMap;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

public class SAPUserDetails extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    public static class Source {

        public final static String CLOUD_FOUNDRY = "cloudfoundry";

        /**
         * Returns the authorization server origin; always Cloud Foundry.
         */
        public static String classify(String userInfoUrl) {
            return Source.CLOUD_FOUNDRY;
        }
    }

    private OAuth2AccessToken accessToken;
    private String username;
    private String email;
    private String name;
    private Object id;
    private long exp;
    private String source;
    private HashMap<String, String> appTokenHashMap;

    {
        // Created in an instance initializer, so the map exists before the constructor body runs.
        // Adding the same target again replaces its token.
        appTokenHashMap = new HashMap<String, String>();
    }

    @JsonCreator
    public SAPUserDetails(@JsonProperty("username") String username,
                          @JsonProperty("authorities") @JsonDeserialize(contentAs = SimpleGrantedAuthority.class) Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        // Marked authenticated only when at least one authority is given; null or empty
        // authorities leave the token unauthenticated.
        setAuthenticated((authorities != null && !authorities.isEmpty()));
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Object getExternalId() {
        return id;
    }

    public void setExternalId(Object id) {
        this.id = id;
    }

    public long getExpirationTime() {
        return exp;
    }

    public void setExpirationTime(long exp) {
        this.exp = exp;
    }

    @JsonIgnore
    @Override
    public String getName() {
        return username;
    }

    public void setFullName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUsername() {
        return username;
    }

    @JsonIgnore
    @Override
    public Object getCredentials() {
        // Fixed placeholder string; this object keeps no credential.
        return "N/A";
    }

    @JsonIgnore
    @Override
    public Object getPrincipal() {
        return username;
    }

    public OAuth2AccessToken getAccessToken() {
        return accessToken;
    }

    @JsonIgnore
    public void setAccessToken(OAuth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    @JsonIgnore
    public void addApplicationAccessToken(String target, String token) {
        // Stores the token for its target.
        appTokenHashMap.put(target, token);
    }

    public String getApplicationAccessToken(String target) {
        // Returns null for a target that was never added.
        return appTokenHashMap.get(target);
    }

}
