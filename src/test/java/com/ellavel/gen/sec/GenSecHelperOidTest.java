/*
 * Checks the GenSecHelper operations that also reach LDAP. It covers how initialize answers an
 * unreachable port and a wrong password, the attributes addUser writes to the entry, and which
 * names getExistedUsernames lists for one user type. The database is reloaded and the server
 * started only once for the class, so the tests share state, and each one uses its own civil IDs
 * to stay apart.
 */
package com.ellavel.gen.sec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellavel.gen.sec.dao.ora.UserAuthorizationDAOImpl;
import com.ellavel.gen.sec.dto.UserDTO;

import java.net.ServerSocket;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

import standin.OidStandIn;
import standin.OracleStandIn;

/**
 * The GenSecHelper operations that reach the directory, against both stand-ins.
 */
class GenSecHelperOidTest {

	static {
		// Set before any test runs. The first test binds with this value, so addUser has to give
		// it to the new entry as its password.
		System.setProperty("gen.sec.defaultPassword", "Start#2026");
	}

	/**
	 * getExistedUsernames takes an int, so the DAO's Long type code is narrowed here.
	 */
	private static final int AGENT = UserAuthorizationDAOImpl._USER_WKLAA.intValue();

	private static InMemoryDirectoryServer directory;

	@BeforeAll
	static void connect() throws Exception {
		OracleStandIn.reset();
		// Port 0 lets the server pick a free port.
		directory = OidStandIn.start(0);
		final String port = String.valueOf(directory.getListenPort());

		final String deadPort;
		// Opening and then closing a socket on port 0 yields a port that was free a moment ago, so
		// nothing listens there when initialize tries it.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = String.valueOf(socket.getLocalPort());
		}
		// Both failures come back as false, not as exceptions, before the good settings return
		// true.
		assertFalse(GenSecHelper.initialize("localhost", deadPort, OidStandIn.ADMIN, OidStandIn.ADMIN_PASSWORD, OidStandIn.SUBSCRIBER));
		assertFalse(GenSecHelper.initialize("localhost", port, OidStandIn.ADMIN, "wrong", OidStandIn.SUBSCRIBER));
		assertTrue(GenSecHelper.initialize("localhost", port, OidStandIn.ADMIN, OidStandIn.ADMIN_PASSWORD, OidStandIn.SUBSCRIBER));
	}

	@AfterAll
	static void stop() {
		directory.shutDown(true);
	}

	private static UserDTO add(long civilId, long userType, String displayName) {
		final UserDTO user = new UserDTO();
		user.setCivilId(civilId);
		user.setUserType(userType);
		user.setUserDisPlayName(displayName);
		user.setGroupCode(2L);
		return GenSecHelper.addUser(user);
	}

	@Test
	void addUserPutsTheUserInTheDatabaseAndTheDirectory() throws Exception {
		final UserDTO user = add(3001L, 1L, "John Q. Smith");
		// The new user's pages come from group 2, which the helper above sets for every user.
		assertEquals(2, GenSecHelper.getAuthorizedPages(user.getUserName(), null).size());
		assertTrue(GenSecHelper.checkUserExistInOid(user.getUserName()));
		assertFalse(GenSecHelper.checkUserExistInOid("nobody"));

		final String dn = "cn=" + user.getUserName() + ",cn=Users," + OidStandIn.SUBSCRIBER;
		final Entry entry = directory.getEntry(dn);
		// The display name is split, with the first word going to givenName and the last to sn, so
		// the middle initial is dropped.
		assertEquals("John", entry.getAttributeValue("givenName"));
		assertEquals("Smith", entry.getAttributeValue("sn"));
		assertEquals("3001", entry.getAttributeValue("employeeNumber"));
		// bind throws on a wrong password, so a bind that succeeds proves the configured default
		// was set.
		directory.bind(dn, "Start#2026");
	}

	@Test
	void existedUsernamesAreThoseOfTheTypeAlsoInTheDirectory() throws Exception {
		// Returns null, not an empty string, while no user of this type exists.
		assertNull(GenSecHelper.getExistedUsernames(AGENT));
		final String first = add(3002L, AGENT, "Ann").getUserName();
		final String second = add(3003L, AGENT, "Ben").getUserName();
		add(3004L, 1L, "Cid");
		// The names come comma-separated in no fixed order, hence the set comparison. Cid has type
		// 1 and is left out.
		assertEquals(Set.of(first, second), Set.of(GenSecHelper.getExistedUsernames(AGENT).split(",")));
	}
}
