/*
 * Checks the database side of GenSecHelper against fixed rows. It covers authorized pages by user
 * code or by user name, with and without a second filter and a module, along with the directory
 * settings, granting a page, moving a user between groups and adding users. The schema and data
 * are reloaded before each test, so writes in one test never reach another. The helpers turn page
 * lists into ordered code lists or sets, and read raw rows through DBConnection to check what was
 * written.
 */
package com.ellavel.gen.sec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellavel.gen.sec.dao.db.DBConnection;
import com.ellavel.gen.sec.dao.ora.UserAuthorizationDAOImpl;
import com.ellavel.gen.sec.dto.PageDto;
import com.ellavel.gen.sec.dto.UserDTO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.OracleStandIn;

/**
 * The database operations of GenSecHelper, on the rows of test-data.sql in the Oracle stand-in.
 */
class GenSecHelperTest {

	@BeforeEach
	void loadData() throws SQLException {
		OracleStandIn.reset();
	}

	/**
	 * Keeps the order of the list, for the tests that check ordering.
	 */
	private static List<Long> ordered(List<PageDto> pages) {
		final List<Long> codes = new ArrayList<Long>();
		for (PageDto page : pages) {
			codes.add(page.getPageCode());
		}
		return codes;
	}

	private static Set<Long> codes(List<PageDto> pages) {
		// The TreeSet drops duplicates and order, so the tests can compare against Set.of.
		return new TreeSet<Long>(ordered(pages));
	}

	/**
	 * Joins the columns of a row with ':' and the rows with a space; for example, two one-column
	 * rows holding 1 and 3 give "1 3". The try block closes the connection and result set, so
	 * these checks leave no session open.
	 */
	private static String rows(String sql) throws SQLException {
		try (Connection connection = DBConnection.getConnection();
				ResultSet rs = connection.createStatement().executeQuery(sql)) {
			final StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					rows.append(i == 1 ? "" : ":").append(rs.getString(i));
				}
				rows.append(' ');
			}
			return rows.toString().trim();
		}
	}

	@Test
	void pagesByUserCodeAreTheGroupsGrantsLessTheUsersRevoked() {
		// With user code 1 and a null second argument there are three pages, and the values 1 and
		// 2 narrow them to disjoint subsets.
		final List<PageDto> all = GenSecHelper.getAuthorizedPages(1L, null);
		assertEquals(Set.of(101L, 102L, 201L), codes(all));
		assertEquals(Set.of(101L), codes(GenSecHelper.getAuthorizedPages(1L, 1L)));
		assertEquals(Set.of(102L, 201L), codes(GenSecHelper.getAuthorizedPages(1L, 2L)));

		// Picks page 101 to check that every field of the DTO is mapped.
		final PageDto users = all.stream().filter(p -> p.getPageCode() == 101L).findFirst().get();
		assertEquals("/admin/users.jsf", users.getPageURL());
		assertEquals("Users", users.getPageName());
		assertEquals(10L, users.getModuleCode());
		assertEquals(2L, users.getPageOrder());
		assertEquals(1000L, users.getPageGrpCode());
		assertEquals("Administration", users.getPageGrpName());
		assertEquals("users", users.getPageNavCase());
	}

	@Test
	void pagesByUserCodeWithinAModule() throws SQLException {
		// The instance method adds module 10, which leaves out page 201.
		assertEquals(Set.of(101L, 102L), codes(new GenSecHelper().getAuthorizedPages(1L, null, 10L)));
		assertEquals(Set.of(102L), codes(new GenSecHelper().getAuthorizedPages(1L, 2L, 10L)));
	}

	@Test
	void pagesByUserNameSkipDeletedAndLockedUsers() {
		// Names match regardless of case, so ALICE and alice get the same pages.
		assertEquals(Set.of(101L, 102L, 201L), codes(GenSecHelper.getAuthorizedPages("ALICE", null)));
		assertEquals(Set.of(101L), codes(GenSecHelper.getAuthorizedPages("alice", 1L)));
		assertEquals(Set.of(202L), codes(GenSecHelper.getAuthorizedPages("dave", null)));
		assertTrue(GenSecHelper.getAuthorizedPages("bob", null).isEmpty());
		assertTrue(GenSecHelper.getAuthorizedPages("U1005", null).isEmpty());
	}

	@Test
	void pagesByUserNameWithinAModuleComeByMenuIndex() {
		// Compares lists, not sets, because within a module the order is fixed: 102 comes before
		// 101.
		assertEquals(List.of(102L, 101L), ordered(GenSecHelper.getAuthorizedPages("alice", null, 10L)));
		assertEquals(List.of(201L), ordered(GenSecHelper.getAuthorizedPages("alice", 2L, 20L)));
	}

	@Test
	void oidConfigParamsLoseTheGlobalPrefixAndCloseTheConnection() throws SQLException {
		// Counting sessions before and after shows that getOidConfigParams closes the connection
		// it opens.
		final String sessions = rows("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
		final Map<String, String> expected = new HashMap<String, String>();
		expected.put("OidHost", "localhost");
		expected.put("OidPort", "10389");
		expected.put("OidUser", "cn=orcladmin");
		expected.put("OidPassword", "welcome1");
		expected.put("OidSubscriberID", "dc=ellavel,dc=com");
		assertEquals(expected, GenSecHelper.getOidConfigParams());
		assertEquals(sessions, rows("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
	}

	@Test
	void grantUserToPageGivesTheMenuItemsPageToTheUsersGroupsOnce() throws SQLException {
		// Lists, in group order, the groups that hold page 202.
		final String auditGrants = "SELECT GROUP_CODE FROM GEN_SEC_GROUP_GRANT_FUNCTIONS WHERE DEVOBJECT_GRANTEDFORM = 202 ORDER BY GROUP_CODE";
		GenSecHelper.grantUserToPage("alice", 2002L, 1L);
		// With third argument 1, only groups 1 and 3 get the grant.
		assertEquals("1 3", rows(auditGrants));
		GenSecHelper.grantUserToPage("alice", 2002L, null);
		GenSecHelper.grantUserToPage("alice", 2002L, null);
		// The call with null adds group 2, and repeating it adds no second row.
		assertEquals("1 2 3", rows(auditGrants));
		assertEquals(Set.of(101L, 102L, 201L, 202L), codes(GenSecHelper.getAuthorizedPages("alice", null)));
	}

	@Test
	void moveUserToGroupMovesTheRowAndThePages() throws SQLException {
		// Dave matches user 4 regardless of case, and the user's group changes from 3 to 1.
		GenSecHelper.moveUserToGroup("Dave", 3L, 1L);
		assertEquals("1", rows("SELECT GROUP_CODE FROM GEN_SEC_USER_GROUPS WHERE USER_CODE = 4"));
		assertEquals(Set.of(101L, 102L), codes(GenSecHelper.getAuthorizedPages("dave", null)));
		// A null target group throws SQLException.
		assertThrows(SQLException.class, () -> GenSecHelper.moveUserToGroup("dave", 1L, null));
	}

	@Test
	void addUserTakesTheNextFreeNameOrReturnsTheExistingUser() throws SQLException {
		final UserDTO john = new UserDTO();
		john.setCivilId(2001L);
		john.setUserType(1L);
		john.setUserDisPlayName("John Q. Smith");
		john.setGroupCode(2L);
		final UserDTO added = GenSecHelper.addUser(john);
		// The first free name for user type 1 is U1006.
		assertEquals("U1006", added.getUserName());
		assertEquals("U1006:1:John Q. Smith:2", rows("SELECT USER_NAME, USR_TYPE, USR_DISPLAY_NAME, GROUP_CODE"
				+ " FROM GEN_SEC_USERS u JOIN GEN_SEC_USER_GROUPS g ON g.USER_CODE = u.USER_CODE"
				+ " WHERE u.USER_CODE = " + added.getUserCode()));

		final UserDTO agent = new UserDTO();
		agent.setCivilId(2002L);
		agent.setUserType(UserAuthorizationDAOImpl._USER_WKLAA);
		// The agent type takes the UAG prefix, also with number 1006.
		assertEquals("UAG1006", GenSecHelper.addUser(agent).getUserName());

		final UserDTO again = new UserDTO();
		again.setCivilId(1001L);
		// A civil ID already on file returns the existing user, alice, and adds no row.
		assertEquals("alice", GenSecHelper.addUser(again).getUserName());

		final UserDTO unsaved = new UserDTO();
		unsaved.setCivilId(2003L);
		unsaved.setUserDisPlayName("x".repeat(201));
		// A 201-character display name doesn't save, so addUser returns null, and the count shows
		// that only the two users above were added.
		assertNull(GenSecHelper.addUser(unsaved));
		assertEquals("6", rows("SELECT COUNT(*) FROM GEN_SEC_USERS"));
	}
}
