/*
 * Checked exception, with or without a cause; OIDUtils raises it when an operation names an
 * unknown user.
 */
package com.ellavel.oid.integration.exception;

public class OIDIntegrationException extends Exception {

	public OIDIntegrationException(String message) {
		super(message);
	}

	public OIDIntegrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
