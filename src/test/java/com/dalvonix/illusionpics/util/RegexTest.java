/*
 * Checks which addresses Regex.checkEmail accepts, including null and the minimum-length argument.
 */
package com.dalvonix.illusionpics.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegexTest {

	@Test
	public void checkEmailWantsNameAtHostDotDomainOfTheMinimumLength() {
		assertTrue(Regex.checkEmail("me@example.com", 5));
		assertTrue(Regex.checkEmail("first.last+tag@mail.example.org", 5));
		assertFalse(Regex.checkEmail("me@example", 5));
		assertFalse(Regex.checkEmail("me.example.com", 5));
		assertFalse(Regex.checkEmail("me @example.com", 5));
		assertFalse(Regex.checkEmail("a@b.c", 6));
		assertFalse(Regex.checkEmail(null, 5));
	}
}
