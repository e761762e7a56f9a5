/*
 * Checked exception, with or without a cause, for settings that can't be read or bound, and for
 * OIDUtils calls made before initialization.
 */
package com.ellavel.oid.integration.exception;

public class OIDInitializationException extends Exception {

	public OIDInitializationException(String message) {
		super(message);
	}

	public OIDInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
