package com.ellavel.oid.integration.dto;

/**
 * Directory group, created under the subscriber's groups container.
 */
public class LDAPGroup {

	private final String name;

	public LDAPGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
