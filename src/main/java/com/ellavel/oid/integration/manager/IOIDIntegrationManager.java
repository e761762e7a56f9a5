package com.ellavel.oid.integration.manager;

import com.ellavel.oid.integration.dto.LDAPGroup;
import com.ellavel.oid.integration.dto.LDAPUser;

import javax.naming.NamingException;

/**
 * Users and groups in the Oracle Internet Directory. An unknown user is a NamingException.
 */
public interface IOIDIntegrationManager {

	boolean isFirstLogin(String userName) throws NamingException;

	boolean updatedUserPassword(String userName, String newPassword) throws NamingException;

	boolean updateUserObPasswordChangeFlag(String userName, boolean flag) throws NamingException;

	void createUser(LDAPUser ldapUser) throws NamingException;

	void createGroup(LDAPGroup ldapGroup) throws NamingException;

	Boolean checkUserExist(String userName) throws NamingException;
}
