/*
 * Carries the values that OIDIntegrationManager.createUser turns into a directory entry. The civil
 * ID, user name and password are fixed at construction, while the first and last names are
 * optional and are set afterwards.
 */
package com.ellavel.oid.integration.dto;

/**
 * Directory user, created under the subscriber's users container.
 */
public class LDAPUser {

	private final Long civilId;
	private final String userName;
	private final String password;
	/**
	 * Stays null unless set. createUser then leaves out givenName, and it uses the user name as sn
	 * when the last name is null.
	 */
	private String fName;
	private String lName;

	public LDAPUser(Long civilId, String userName, String password) {
		this.civilId = civilId;
		this.userName = userName;
		this.password = password;
	}

	public Long getCivilId() {
		return civilId;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public void setFName(String fName) {
		this.fName = fName;
	}

	public String getFName() {
		return fName;
	}

	public void setLName(String lName) {
		this.lName = lName;
	}

	public String getLName() {
		return lName;
	}
}
