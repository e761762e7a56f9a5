/*
 * Static front over one shared IOIDIntegrationManager. One of the two initialize overloads must
 * succeed before anything else, because each of the six operations first runs checkUserExist's
 * guard and otherwise throws OIDInitializationException. Manager errors are rethrown under this
 * package's exception types, and each operation picks its own type and message.
 */
package com.ellavel.oid.integration.manager;

import com.ellavel.oid.integration.dto.LDAPGroup;
import com.ellavel.oid.integration.dto.LDAPUser;
import com.ellavel.oid.integration.exception.LDAPUserCreationException;
import com.ellavel.oid.integration.exception.OIDInitializationException;
import com.ellavel.oid.integration.exception.OIDIntegrationException;

public class OIDUtils {
	
    private static IOIDIntegrationManager oidManager;

	/**
	 * If the constructor throws, oidManager stays null and the call returns false, so a later call
	 * can try again. Once a manager exists, initialize("h2", ...) after initialize("h1", ...)
	 * returns true and still uses h1.
	 */
	public static boolean initialize(String oidHost, String oidPort, String oidUser, String oidPassword, String oidSubscriberID) {
		try {
			if (oidManager == null) {
				oidManager = new OIDIntegrationManager(oidHost, oidPort, oidUser, oidPassword, oidSubscriberID);	
			}
			
			return true;
		} catch (OIDInitializationException e) {
			return false;
		}
	}
	
    /**
     * Shares the field with the other overload, so whichever overload first succeeds fixes the
     * manager.
     */
    public static boolean initialize(String confFilePath) {
        try {
            if(oidManager==null)
                oidManager= new OIDIntegrationManager(confFilePath);
            return true;
        } catch (OIDInitializationException e) {
            return false;
        }
    }

    public static boolean isFirstLogin(String userName) throws OIDInitializationException, OIDIntegrationException {
        checkOIDManagerInitialized();
        try {
            return oidManager.isFirstLogin(userName);
        } catch (Exception e) {
            // Any exception becomes an OIDIntegrationException with a fixed message and no cause
            // attached; the same holds in updateUserPassword.
            throw new OIDIntegrationException("User problem");
        }
    }

    public static boolean updateUserPassword(String userName , String newPassword) throws OIDInitializationException, OIDIntegrationException {
        checkOIDManagerInitialized();
        try {
        	return oidManager.updatedUserPassword(userName, newPassword);
        } catch (Exception e) {
            throw new OIDIntegrationException("User problem");
        }
    }
    
    public static boolean updateUserObPasswordChangeFlag(String userName , boolean flag) throws OIDInitializationException, OIDIntegrationException {
        checkOIDManagerInitialized();
        try {
            return oidManager.updateUserObPasswordChangeFlag(userName, flag);
        } catch (Exception e) {
        	// Unlike the two methods above, this keeps the original exception as the cause.
        	throw new OIDIntegrationException("update problem", e);
        }
    }

    public static void createUser(LDAPUser ldapUser) throws OIDInitializationException, LDAPUserCreationException {
        checkOIDManagerInitialized();
        try {
            oidManager.createUser(ldapUser);
        } catch (Exception e) {
            throw new LDAPUserCreationException("Cannot create user", e);
        }
    }

    public static void createGroup(LDAPGroup ldapGroup) throws OIDInitializationException, LDAPUserCreationException {
        checkOIDManagerInitialized();
        try {
            oidManager.createGroup(ldapGroup);
        } catch (Exception e) {
            // Group failures also surface as LDAPUserCreationException and keep the cause.
            throw new LDAPUserCreationException("Cannot create user", e);
        }
    }

    /**
     * Guard called at the start of every operation except initialize.
     */
    private static void checkOIDManagerInitialized() throws OIDInitializationException {
        if (oidManager == null) throw new OIDInitializationException("OIDManager not initialized");
    }

	public static Boolean checkUserExist(String uName) throws Exception {
		 checkOIDManagerInitialized();
		 try{
			 // Exceptions pass to the caller unchanged.
			 return oidManager.checkUserExist(uName);
		 }catch (Exception e){
             throw e;
		 }
	}
}
