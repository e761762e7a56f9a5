/*
 * Checked exception that keeps a message and its cause; creating a duplicate user raises it.
 */
package com.ellavel.oid.integration.exception;

public class LDAPUserCreationException extends Exception {

	public LDAPUserCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
