/*
 * Creates, reads and updates users and groups in an LDAP directory over JNDI simple binds, with
 * every connection setting kept in one environment table that only the constructors fill.
 * Construction checks the settings once by binding and closing at once. After that, each public
 * operation opens its own context through connect, does one read, replace or add on a DN under the
 * users or groups container, and closes the context in a finally block. No connection stays open
 * between calls, so the only state shared by the operations is the environment and the two
 * container DNs.
 */
package com.ellavel.oid.integration.manager;

import com.ellavel.oid.integration.dto.LDAPGroup;
import com.ellavel.oid.integration.dto.LDAPUser;
import com.ellavel.oid.integration.exception.OIDInitializationException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Talks LDAP to the Oracle Internet Directory through JNDI. The subscriber ID is the realm's DN:
 * users live under cn=Users and groups under cn=Groups of it. Each operation binds anew.
 */
public class OIDIntegrationManager implements IOIDIntegrationManager {

	/**
	 * isFirstLogin reads this attribute, createUser sets it to "true", and
	 * updateUserObPasswordChangeFlag replaces it.
	 */
	private static final String PASSWORD_CHANGE_FLAG = "obpasswordchangeflag";

	/**
	 * Every connect call reads this table.
	 */
	private final Hashtable<String, String> env = new Hashtable<String, String>();
	private final String usersDN;
	private final String groupsDN;

	public OIDIntegrationManager(String oidHost, String oidPort, String oidUser, String oidPassword,
			String oidSubscriberID) throws OIDInitializationException {
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + oidHost + ":" + oidPort);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, oidUser);
		env.put(Context.SECURITY_CREDENTIALS, oidPassword);
		// A subscriber DN S gives cn=Users,S here and cn=Groups,S below, so every entry this class
		// touches sits one level under one of them.
		usersDN = "cn=Users," + oidSubscriberID;
		groupsDN = "cn=Groups," + oidSubscriberID;
		try {
			// This bind makes a wrong host, port or credential fail here, as
			// OIDInitializationException, rather than on the first operation. The tests show that
			// both a port with no listener and a bad password fail this way.
			connect().close();
		} catch (NamingException e) {
			throw new OIDInitializationException("Cannot bind to the directory", e);
		}
	}

	/**
	 * Reads OidHost, OidPort, OidUser, OidPassword and OidSubscriberID from a properties file.
	 */
	public OIDIntegrationManager(String confFilePath) throws OIDInitializationException {
		// The file is read before any setting is applied, so a file that can't be read stops
		// construction before any bind.
		this(load(confFilePath));
	}

	/**
	 * Exists because this(...) must be the first statement. load runs as the argument of the call,
	 * and this constructor then spreads the properties over the five-argument one.
	 */
	private OIDIntegrationManager(Properties conf) throws OIDInitializationException {
		this(conf.getProperty("OidHost"), conf.getProperty("OidPort"), conf.getProperty("OidUser"),
				conf.getProperty("OidPassword"), conf.getProperty("OidSubscriberID"));
	}

	private static Properties load(String confFilePath) throws OIDInitializationException {
		final Properties conf = new Properties();
		try (InputStream in = new FileInputStream(confFilePath)) {
			conf.load(in);
			return conf;
		} catch (IOException e) {
			// Any I/O failure, including a missing file, becomes OIDInitializationException;
			// OIDUtilsTest shows that initialize then returns false.
			throw new OIDInitializationException("Cannot read " + confFilePath, e);
		}
	}

	/**
	 * Each call is a new simple bind with the stored settings, and the caller must close the
	 * context.
	 */
	private DirContext connect() throws NamingException {
		return new InitialDirContext(env);
	}

	/**
	 * For example, user carol gives cn=carol,cn=Users,S, where S is the subscriber DN.
	 */
	private String userDN(String userName) {
		return "cn=" + userName + "," + usersDN;
	}

	@Override
	public boolean isFirstLogin(String userName) throws NamingException {
		final DirContext ctx = connect();
		try {
			final Attribute flag = ctx.getAttributes(userDN(userName), new String[] { PASSWORD_CHANGE_FLAG })
					.get(PASSWORD_CHANGE_FLAG);
			// A missing attribute gives false. Otherwise the value is compared with "true"
			// ignoring case, so TRUE counts and any other text is false. An unknown user never
			// gets here, because getAttributes throws first.
			return flag != null && "true".equalsIgnoreCase(String.valueOf(flag.get()));
		} finally {
			ctx.close();
		}
	}

	@Override
	public boolean updatedUserPassword(String userName, String newPassword) throws NamingException {
		return replace(userName, "userPassword", newPassword);
	}

	@Override
	public boolean updateUserObPasswordChangeFlag(String userName, boolean flag) throws NamingException {
		return replace(userName, PASSWORD_CHANGE_FLAG, String.valueOf(flag));
	}

	private boolean replace(String userName, String attribute, String value) throws NamingException {
		final DirContext ctx = connect();
		try {
			ctx.modifyAttributes(userDN(userName), DirContext.REPLACE_ATTRIBUTE, new BasicAttributes(attribute, value));
			// This path only ever returns true; any failure, such as an unknown DN, leaves as a
			// NamingException instead.
			return true;
		} finally {
			ctx.close();
		}
	}

	/**
	 * Adds an inetOrgPerson that must change its password at first login.
	 */
	@Override
	public void createUser(LDAPUser ldapUser) throws NamingException {
		// The true argument makes attribute IDs case-insensitive.
		final Attributes attrs = new BasicAttributes(true);
		final Attribute objectClass = new BasicAttribute("objectClass", "top");
		objectClass.add("person");
		objectClass.add("organizationalPerson");
		objectClass.add("inetOrgPerson");
		attrs.put(objectClass);
		attrs.put("cn", ldapUser.getUserName());
		attrs.put("uid", ldapUser.getUserName());
		// sn is required by the standard person class, so the user name fills it when no last name
		// was set.
		attrs.put("sn", ldapUser.getLName() == null ? ldapUser.getUserName() : ldapUser.getLName());
		if (ldapUser.getFName() != null) {
			attrs.put("givenName", ldapUser.getFName());
		}
		if (ldapUser.getCivilId() != null) {
			attrs.put("employeeNumber", ldapUser.getCivilId().toString());
		}
		attrs.put("userPassword", ldapUser.getPassword());
		// New users start flagged, so isFirstLogin stays true until updateUserObPasswordChangeFlag
		// clears the flag.
		attrs.put(PASSWORD_CHANGE_FLAG, "true");
		create(userDN(ldapUser.getUserName()), attrs);
	}

	@Override
	public void createGroup(LDAPGroup ldapGroup) throws NamingException {
		final Attributes attrs = new BasicAttributes(true);
		final Attribute objectClass = new BasicAttribute("objectClass", "top");
		objectClass.add("groupOfUniqueNames");
		attrs.put(objectClass);
		attrs.put("cn", ldapGroup.getName());
		create("cn=" + ldapGroup.getName() + "," + groupsDN, attrs);
	}

	private void create(String dn, Attributes attrs) throws NamingException {
		final DirContext ctx = connect();
		try {
			// The returned subcontext is closed at once. A DN that already exists makes
			// createSubcontext throw a NamingException, which the tests see as a duplicate-user
			// error.
			ctx.createSubcontext(dn, attrs).close();
		} finally {
			ctx.close();
		}
	}

	@Override
	public Boolean checkUserExist(String userName) throws NamingException {
		final DirContext ctx = connect();
		try {
			// Only the existence of the entry matters, so just cn is requested.
			ctx.getAttributes(userDN(userName), new String[] { "cn" });
			return true;
		} catch (NameNotFoundException e) {
			return false;
		} finally {
			ctx.close();
		}
	}
}
