/*
 * Checks OIDUtils against an in-memory LDAP server that starts once for the class, with its
 * settings read from a properties file. Setup first shows that use before initialization throws
 * and that a missing file fails. The tests then cover creating users, rejecting duplicates, the
 * first-login flag, password changes, errors for unknown users and creating groups. All tests
 * share one server, so each uses its own user name.
 */
package com.ellavel.oid.integration.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellavel.oid.integration.dto.LDAPGroup;
import com.ellavel.oid.integration.dto.LDAPUser;
import com.ellavel.oid.integration.exception.LDAPUserCreationException;
import com.ellavel.oid.integration.exception.OIDInitializationException;
import com.ellavel.oid.integration.exception.OIDIntegrationException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.LDAPException;

import standin.OidStandIn;

/**
 * OIDUtils against the directory stand-in, set up from a properties file.
 */
class OIDUtilsTest {

	private static InMemoryDirectoryServer directory;

	@BeforeAll
	static void initializeFromFile(@TempDir Path dir) throws Exception {
		directory = OidStandIn.start(0);
		// Before initialize, an operation throws OIDInitializationException rather than returning
		// a value.
		assertThrows(OIDInitializationException.class, () -> OIDUtils.isFirstLogin("nobody"));
		// A missing file makes initialize return false rather than throw.
		assertFalse(OIDUtils.initialize(dir.resolve("missing.properties").toString()));

		final Path conf = dir.resolve("oid.properties");
		// Writes the five keys that OIDIntegrationManager reads, with the port the server actually
		// took.
		Files.writeString(conf, "OidHost=localhost\nOidPort=" + directory.getListenPort() + "\nOidUser=" + OidStandIn.ADMIN
				+ "\nOidPassword=" + OidStandIn.ADMIN_PASSWORD + "\nOidSubscriberID=" + OidStandIn.SUBSCRIBER + "\n");
		assertTrue(OIDUtils.initialize(conf.toString()));
	}

	@AfterAll
	static void stop() {
		directory.shutDown(true);
	}

	private static String userDN(String userName) {
		// The same DN shape that OIDIntegrationManager builds under the subscriber.
		return "cn=" + userName + ",cn=Users," + OidStandIn.SUBSCRIBER;
	}

	@Test
	void createUserOnceOnly() throws Exception {
		OIDUtils.createUser(new LDAPUser(5L, "carol", "secret"));
		assertTrue(OIDUtils.checkUserExist("carol"));
		assertFalse(OIDUtils.checkUserExist("nobody"));
		// A second create with the same name throws, even with a different password.
		assertThrows(LDAPUserCreationException.class, () -> OIDUtils.createUser(new LDAPUser(5L, "carol", "other")));
	}

	@Test
	void firstLoginLastsUntilTheFlagIsCleared() throws Exception {
		OIDUtils.createUser(new LDAPUser(6L, "dan", "secret"));
		// createUser sets the change flag, so a new user starts on first login.
		assertTrue(OIDUtils.isFirstLogin("dan"));
		assertTrue(OIDUtils.updateUserObPasswordChangeFlag("dan", false));
		assertFalse(OIDUtils.isFirstLogin("dan"));
	}

	@Test
	void updateUserPasswordChangesTheBindPassword() throws Exception {
		OIDUtils.createUser(new LDAPUser(7L, "eve", "secret"));
		assertTrue(OIDUtils.updateUserPassword("eve", "n3w"));
		// The new password binds and the old one is refused.
		directory.bind(userDN("eve"), "n3w");
		assertThrows(LDAPException.class, () -> directory.bind(userDN("eve"), "secret"));
	}

	@Test
	void unknownUserIsAnIntegrationError() {
		// For each of the three calls, the NamingException for an unknown user comes out as
		// OIDIntegrationException.
		assertThrows(OIDIntegrationException.class, () -> OIDUtils.isFirstLogin("nobody"));
		assertThrows(OIDIntegrationException.class, () -> OIDUtils.updateUserPassword("nobody", "x"));
		assertThrows(OIDIntegrationException.class, () -> OIDUtils.updateUserObPasswordChangeFlag("nobody", false));
	}

	@Test
	void createGroupAddsItsEntry() throws Exception {
		OIDUtils.createGroup(new LDAPGroup("auditors"));
		// The group's entry is placed under cn=Groups of the subscriber.
		assertNotNull(directory.getEntry("cn=auditors,cn=Groups," + OidStandIn.SUBSCRIBER));
	}
}
