/*
 * Checks that SAPUserDetails counts as authenticated only with at least one authority, that the
 * name doubles as principal and that the credential is fixed at N/A. It also checks that Jackson
 * builds one from JSON with username, email and authorities given as strings.
 */
package com.sap.xs2.security.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.authority.AuthorityUtils;

class SAPUserDetailsTest {

	@Test
	void authenticatedOnlyWithAuthorities() {
		SAPUserDetails user = new SAPUserDetails("alice", AuthorityUtils.createAuthorityList("Display"));
		assertTrue(user.isAuthenticated());
		assertEquals("alice", user.getName());
		assertEquals("alice", user.getPrincipal());
		assertEquals("N/A", user.getCredentials());
		// An empty list and a null list both leave the user unauthenticated.
		assertFalse(new SAPUserDetails("bob", Collections.emptyList()).isAuthenticated());
		assertFalse(new SAPUserDetails("bob", null).isAuthenticated());
	}

	@Test
	void jacksonReadsUserThroughCreator() throws Exception {
		SAPUserDetails user = new ObjectMapper().readValue(
				"{\"username\":\"alice\",\"authorities\":[\"Display\"],\"email\":\"alice@example.com\"}",
				SAPUserDetails.class);
		assertEquals("alice", user.getName());
		assertEquals("alice@example.com", user.getEmail());
		// The authorities arrive as plain strings, yet come back as GrantedAuthority objects.
		assertEquals("Display", user.getAuthorities().iterator().next().getAuthority());
		assertTrue(user.isAuthenticated());
	}
}
