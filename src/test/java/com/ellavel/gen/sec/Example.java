/*
 * Runs one session from start to end. It reloads the database, reads the directory settings from
 * it, starts an in-memory LDAP server on the configured port, and initializes GenSecHelper. It
 * then adds a user, grants a page to that user, lists the authorized pages and checks that the
 * user exists in the directory. The server is shut down in finally, even when a step throws.
 */
package com.ellavel.gen.sec;

import com.ellavel.gen.sec.dto.PageDto;
import com.ellavel.gen.sec.dto.UserDTO;

import java.util.HashMap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import standin.OidStandIn;
import standin.OracleStandIn;

/**
 * The README example: a caller of GenSecHelper, run against both stand-ins.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		OracleStandIn.reset();
		// A raw map, so each setting is cast to String where it is used.
		final HashMap settings = GenSecHelper.getOidConfigParams();
		System.out.println("OID settings: " + settings);
		// The port comes from the database settings, so initialize reaches this server.
		final InMemoryDirectoryServer directory = OidStandIn.start(Integer.parseInt((String) settings.get("OidPort")));
		try {
			System.out.println("initialize: " + GenSecHelper.initialize((String) settings.get("OidHost"),
					(String) settings.get("OidPort"), (String) settings.get("OidUser"),
					(String) settings.get("OidPassword"), (String) settings.get("OidSubscriberID")));

			final UserDTO user = new UserDTO();
			user.setCivilId(2001L);
			user.setUserType(1L);
			user.setUserDisPlayName("John Smith");
			user.setGroupCode(3L);
			// Returns the saved user with its generated user name and user code, which the later
			// calls use.
			final UserDTO added = GenSecHelper.addUser(user);
			System.out.println("addUser: " + added.getUserName() + " (user code " + added.getUserCode() + ")");

			GenSecHelper.grantUserToPage(added.getUserName(), 1001L, null);
			for (PageDto page : GenSecHelper.getAuthorizedPages(added.getUserName(), null)) {
				System.out.println("page: " + page.getPageName() + " " + page.getPageURL() + " under " + page.getPageGrpName());
			}
			System.out.println("checkUserExistInOid: " + GenSecHelper.checkUserExistInOid(added.getUserName()));
		} finally {
			directory.shutDown(true);
		}
	}
}
