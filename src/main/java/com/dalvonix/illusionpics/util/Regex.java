package com.dalvonix.illusionpics.util;

import java.util.regex.Pattern;

/**
 * Checks of the upload form's text.
 */
public class Regex {
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * True when email is an e-mail address (name@host.domain) at least minLength characters long.
	 */
	public static boolean checkEmail(String email, int minLength) {
		if (email == null || email.length() < minLength)
			return false;
		return EMAIL.matcher(email).matches();
	}
}
