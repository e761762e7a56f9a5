/*
 * Reads and changes user authorization data in an Oracle-style database (nvl, sysdate, anonymous
 * PL/SQL blocks) and creates matching directory users through OIDUtils. The four page queries
 * share one shape: they join group grants to the user's group memberships, dev objects and menu
 * items, then drop any (group, function serial) pair revoked for that user, and map each row to a
 * PageDto. addUser checks the civil id, generates a free user name, inserts the user and a group
 * membership in one block, and reads back the new user code. addUserToLDAP is a separate call that
 * pushes that user, with the same default password, to the directory. Each public method that uses
 * the database takes its own connection from DBConnection and closes it in finally, while the
 * private helpers reuse the caller's connection.
 */
package com.ellavel.gen.sec.dao.ora;

import com.ellavel.gen.sec.dao.UserAuthorizationDAO;
import com.ellavel.gen.sec.dao.db.DBConnection;
import com.ellavel.gen.sec.dto.PageDto;
import com.ellavel.gen.sec.dto.UserDTO;
import com.ellavel.oid.integration.dto.LDAPUser;
import com.ellavel.oid.integration.exception.LDAPUserCreationException;
import com.ellavel.oid.integration.exception.OIDInitializationException;
import com.ellavel.oid.integration.manager.OIDUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserAuthorizationDAOImpl implements UserAuthorizationDAO {

	/**
	 * Read from the system property gen.sec.defaultPassword, with a built-in fallback. It is used
	 * both as the database password in addUser and as the directory password in addUserToLDAP, so
	 * both stores start with the same password.
	 */
	public static final String DEFAULT_PASSWORD = System.getProperty("gen.sec.defaultPassword", "admin@123");
	/**
	 * User type value that makes generateUserName use the UAG100 prefix; any other type, including
	 * null, gets the U100 prefix.
	 */
	public static final Long _USER_WKLAA = 2L;
	public static final String _USER_WKLAA_BASE = "UAG100";
	public static final String _USER_BASE = "U100";

	/**
	 * Lists the pages the user can reach through group grants, optionally limited to one group,
	 * with revoked functions removed. Rows come back in no defined order. A page whose menu item
	 * has no parent still appears: the LEFT JOIN leaves MNUITEM_CODE null, getLong turns that into
	 * 0, and the group name is null.
	 */
	@Override
	public List<PageDto> getAuthorizedPagesByUserAndGrp(Long userCode,
			Long groupCode) throws SQLException {
		Connection connection = DBConnection.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<PageDto> pages;

		try {
			StringBuilder sBuilder = new StringBuilder(
					" SELECT pages1.DevObject_code AS ViewCode, ");
			sBuilder.append(" pages1.DEVOBJECT_NAME AS viewUrl, pages1.DEVOBJECT_PROMPT  as viewName , ");
			sBuilder.append(" pages1.appmodule_Code as moduleCode,mnu.MNUITEM_INDEX,mnuParent.MNUITEM_CODE,mnuParent.MNUITEM_NAME,DEV_NAVCASE ");
			sBuilder.append(" FROM GEN_SEC_GROUP_GRANT_FUNCTIONS granted ");
			sBuilder.append(" JOIN GEN_SEC_USER_groups usrGrp ");
			sBuilder.append(" ON   USRGRP.Group_Code = granted.group_Code ");
			sBuilder.append(" AND UsrGrp.user_code = ");
			sBuilder.append(userCode.toString());
			if (groupCode != null) {
				sBuilder.append(" AND UsrGrp.group_code = ");
				sBuilder.append(groupCode.toString());
			}
			sBuilder.append(" JOIN GEN_SEC_DEV_OBJECTS pages1 on granted.DEVOBJECT_GRANTEDFORM=pages1.DevObject_code ");
			sBuilder.append(" JOIN GEN_SEC_MOD_MENU_ITEMS mnu on mnu.MNU_DEV_CODE=pages1.DevObject_code ");
			sBuilder.append(" LEFT JOIN GEN_SEC_MOD_MENU_ITEMS mnuParent on mnu.PARENT_MNUITEM=mnuParent.MNUITEM_CODE ");
			// The NOT IN removes a granted function when its (group, serial) pair appears in the
			// user's revocation rows. When groupCode is given, only revocations for that group are
			// checked, which matches the group filter on the membership join.
			sBuilder.append(" WHERE (usrGrp.group_code, grpfunction_Serial) NOT IN ");
			sBuilder.append(" (SELECT USERGRPGROUP_CODE, GRPFUNCTION_SERIAL ");
			sBuilder.append(" FROM GEN_SEC_USER_RVKD_FUNCTIONS ");
			sBuilder.append("     WHERE user_Code = ");
			sBuilder.append(userCode.toString());
			if (groupCode != null) {
				sBuilder.append("And USERGRPGROUP_CODE = ");
				sBuilder.append(groupCode.toString());
			}
			sBuilder.append(") ");

			ps = connection.prepareStatement(sBuilder.toString());
			rs = ps.executeQuery();
			pages = new ArrayList<PageDto>();
			while (rs.next()) {
				PageDto page = new PageDto();
				page.setPageCode(rs.getLong("ViewCode"));
				page.setPageURL(rs.getString("viewUrl"));
				page.setPageName(rs.getString("viewName"));
				page.setModuleCode(rs.getLong("moduleCode"));
				page.setPageOrder(rs.getLong("MNUITEM_INDEX"));
				page.setPageGrpCode(rs.getLong("MNUITEM_CODE"));
				page.setPageGrpName(rs.getString("MNUITEM_NAME"));
				page.setPageNavCase(rs.getString("DEV_NAVCASE"));

				pages.add(page);
			}
			return pages;

		} catch (SQLException e) {
			throw e;
		} finally {
			// The connection is closed on both the success and the exception path, so one
			// connection is used per call.
			if (!connection.isClosed()) {
				connection.close();
			}
		}
	}

	/**
	 * Same query as getAuthorizedPagesByUserAndGrp with one extra join condition, so only dev
	 * objects whose appmodule_Code equals moduleCode are returned. moduleCode must be non-null,
	 * because toString is called on it.
	 */
	@Override
	public List<PageDto> getAuthPagesByUserAndGrpAndModule(Long userCode,
			Long groupCode, Long moduleCode) throws SQLException {
		Connection connection = DBConnection.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<PageDto> pages;

		try {
			StringBuilder sBuilder = new StringBuilder(
					" SELECT pages1.DevObject_code AS ViewCode, ");
			sBuilder.append(" pages1.DEVOBJECT_NAME AS viewUrl, pages1.DEVOBJECT_PROMPT  as viewName , ");
			sBuilder.append(" pages1.appmodule_Code as moduleCode,mnu.MNUITEM_INDEX,mnuParent.MNUITEM_CODE,mnuParent.MNUITEM_NAME,DEV_NAVCASE ");
			sBuilder.append(" FROM GEN_SEC_GROUP_GRANT_FUNCTIONS granted ");
			sBuilder.append(" JOIN GEN_SEC_USER_groups usrGrp ");
			sBuilder.append(" ON   USRGRP.Group_Code = granted.group_Code ");
			sBuilder.append(" AND UsrGrp.user_code = ");
			sBuilder.append(userCode.toString());
			if (groupCode != null) {
				sBuilder.append(" AND UsrGrp.group_code = ");
				sBuilder.append(groupCode.toString());
			}
			sBuilder.append(" JOIN GEN_SEC_DEV_OBJECTS pages1 on granted.DEVOBJECT_GRANTEDFORM=pages1.DevObject_code ");
			// Placing the module filter in the inner-join condition has the same effect as a WHERE
			// filter: pages from other modules yield no row.
			sBuilder.append(" and pages1.appmodule_Code =");
			sBuilder.append(moduleCode.toString());

			sBuilder.append(" JOIN GEN_SEC_MOD_MENU_ITEMS mnu on mnu.MNU_DEV_CODE=pages1.DevObject_code ");
			sBuilder.append(" LEFT JOIN GEN_SEC_MOD_MENU_ITEMS mnuParent on mnu.PARENT_MNUITEM=mnuParent.MNUITEM_CODE ");

			sBuilder.append(" WHERE (usrGrp.group_code, grpfunction_Serial) NOT IN ");
			sBuilder.append(" (SELECT USERGRPGROUP_CODE, GRPFUNCTION_SERIAL ");
			sBuilder.append(" FROM GEN_SEC_USER_RVKD_FUNCTIONS ");
			sBuilder.append("     WHERE user_Code = ");
			sBuilder.append(userCode.toString());
			if (groupCode != null) {
				sBuilder.append("And USERGRPGROUP_CODE = ");
				sBuilder.append(groupCode.toString());
			}
			sBuilder.append(") ");

			ps = connection.prepareStatement(sBuilder.toString());
			rs = ps.executeQuery();
			pages = new ArrayList<PageDto>();
			while (rs.next()) {
				PageDto page = new PageDto();
				page.setPageCode(rs.getLong("ViewCode"));
				page.setPageURL(rs.getString("viewUrl"));
				page.setPageName(rs.getString("viewName"));
				page.setModuleCode(rs.getLong("moduleCode"));
				page.setPageOrder(rs.getLong("MNUITEM_INDEX"));
				page.setPageGrpCode(rs.getLong("MNUITEM_CODE"));
				page.setPageGrpName(rs.getString("MNUITEM_NAME"));
				page.setPageNavCase(rs.getString("DEV_NAVCASE"));

				pages.add(page);
			}
			return pages;

		} catch (SQLException e) {
			throw e;
		} finally {
			if (!connection.isClosed()) {
				connection.close();
			}
		}
	}

	/**
	 * Finds the user by name instead of code. The match is case-insensitive, and users that are
	 * deleted or locked are skipped, where a null flag counts as 0 through nvl. Results are sorted
	 * by menu index.
	 */
	@Override
	public List<PageDto> getAuthorizedPagesByUserNameAndGrp(String userName,
			Long groupCode) throws SQLException {
		Connection connection = DBConnection.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<PageDto> pages;

		try {
			StringBuilder sBuilder = new StringBuilder(
					" SELECT pages1.DevObject_code AS ViewCode, ");
			sBuilder.append(" pages1.DEVOBJECT_NAME AS viewUrl, pages1.DEVOBJECT_PROMPT  as viewName , ");
			sBuilder.append(" pages1.appmodule_Code as moduleCode,mnu.MNUITEM_INDEX,mnuParent.MNUITEM_CODE,mnuParent.MNUITEM_NAME,DEV_NAVCASE ");
			sBuilder.append(" FROM GEN_SEC_GROUP_GRANT_FUNCTIONS granted ");
			sBuilder.append(" JOIN GEN_SEC_USER_groups usrGrp ");
			sBuilder.append(" ON   USRGRP.Group_Code = granted.group_Code ");
			// The first of two ? placeholders. Both take userName, once here for the membership
			// join and once inside the revocation subquery.
			sBuilder.append(" Join GEN_SEC_USERS usr on usr.user_Code=UsrGrp.user_code and nvl(USER_DELETED,0)=0 and nvl(usr.locked,0)=0 And Lower(usr.User_name)=lower(?");
			sBuilder.append(")");
			if (groupCode != null) {
				sBuilder.append(" AND UsrGrp.group_code = ");
				sBuilder.append(groupCode.toString());
			}
			sBuilder.append(" JOIN GEN_SEC_DEV_OBJECTS pages1 ");
			sBuilder.append(" ON  pages1.devObject_code = granted.DEVOBJECT_GRANTEDFORM ");
			sBuilder.append(" JOIN GEN_SEC_MOD_MENU_ITEMS mnu on mnu.MNU_DEV_CODE=pages1.DevObject_code ");
			sBuilder.append(" LEFT JOIN GEN_SEC_MOD_MENU_ITEMS mnuParent on mnu.PARENT_MNUITEM=mnuParent.MNUITEM_CODE ");
			sBuilder.append(" WHERE (usrGrp.group_code, grpfunction_Serial) NOT IN ");
			sBuilder.append(" (SELECT USERGRPGROUP_CODE, GRPFUNCTION_SERIAL ");
			sBuilder.append("     FROM GEN_SEC_USER_RVKD_FUNCTIONS rvk Join GEN_SEC_USERS usr on usr.user_Code=rvk.user_code ");
			sBuilder.append(" and nvl(USER_DELETED,0)=0 and nvl(usr.locked,0)=0 ");
			sBuilder.append("  And Lower(usr.User_name)=lower(?");
			sBuilder.append(")");
			if (groupCode != null) {
				sBuilder.append(" And USERGRPGROUP_CODE =  ");
				sBuilder.append(groupCode.toString());
			}
			sBuilder.append(") order by  MNUITEM_INDEX ");

			ps = connection.prepareStatement(sBuilder.toString());
			// Parameters are numbered in the order the ? marks appear in the SQL text, so index 1
			// is the join and index 2 is the subquery.
			ps.setString(1, userName);
			ps.setString(2, userName);
			rs = ps.executeQuery();
			pages = new ArrayList<PageDto>();
			while (rs.next()) {
				PageDto page = new PageDto();
				page.setPageCode(rs.getLong("ViewCode"));
				page.setPageURL(rs.getString("viewUrl"));
				page.setPageName(rs.getString("viewName"));
				page.setModuleCode(rs.getLong("moduleCode"));
				page.setPageOrder(rs.getLong("MNUITEM_INDEX"));
				page.setPageGrpCode(rs.getLong("MNUITEM_CODE"));
				page.setPageGrpName(rs.getString("MNUITEM_NAME"));
				page.setPageNavCase(rs.getString("DEV_NAVCASE"));

				pages.add(page);
			}
			return pages;

		} catch (SQLException e) {
			throw e;
		} finally {
			if (!connection.isClosed()) {
				connection.close();
			}
		}
	}

	/**
	 * Combines the user-name lookup of getAuthorizedPagesByUserNameAndGrp with the module filter
	 * of getAuthPagesByUserAndGrpAndModule. Results are ordered by MNUITEM_INDEX.
	 */
	@Override
	public List<PageDto> getAuthorizedPagesModByUserNameAndGrp(String userName,
			Long groupCode, Long moduleCode) throws SQLException {
		Connection connection = DBConnection.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<PageDto> pages;

		try {
			StringBuilder sBuilder = new StringBuilder(
					" SELECT pages1.DevObject_code AS ViewCode, ");
			sBuilder.append(" pages1.DEVOBJECT_NAME AS viewUrl, pages1.DEVOBJECT_PROMPT  as viewName , ");
			sBuilder.append(" pages1.appmodule_Code as moduleCode,mnu.MNUITEM_INDEX,mnuParent.MNUITEM_CODE,mnuParent.MNUITEM_NAME,DEV_NAVCASE ");
			sBuilder.append(" FROM GEN_SEC_GROUP_GRANT_FUNCTIONS granted ");
			sBuilder.append(" JOIN GEN_SEC_USER_groups usrGrp ");
			sBuilder.append(" ON   USRGRP.Group_Code = granted.group_Code ");
			sBuilder.append(" Join GEN_SEC_USERS usr on usr.user_Code=UsrGrp.user_code and nvl(USER_DELETED,0)=0 and nvl(usr.locked,0)=0 And Lower(usr.User_name)=lower(?");
			sBuilder.append(")");
			if (groupCode != null) {
				sBuilder.append(" AND UsrGrp.group_code = ");
				sBuilder.append(groupCode.toString());
			}
			sBuilder.append(" JOIN GEN_SEC_DEV_OBJECTS pages1 ");
			sBuilder.append(" ON  pages1.devObject_code = GRANTED.DEVOBJECT_GRANTEDFORM ");
			sBuilder.append(" JOIN GEN_SEC_MOD_MENU_ITEMS mnu on mnu.MNU_DEV_CODE=pages1.DevObject_code ");
			// Here the module condition is attached to the menu-item join. Because both joins are
			// inner joins, pages outside moduleCode are still excluded.
			sBuilder.append(" AND pages1.appmodule_Code =");
			sBuilder.append(moduleCode.toString());
			sBuilder.append(" LEFT JOIN GEN_SEC_MOD_MENU_ITEMS mnuParent on mnu.PARENT_MNUITEM=mnuParent.MNUITEM_CODE ");
			sBuilder.append(" WHERE (usrGrp.group_code, grpfunction_Serial) NOT IN ");
			sBuilder.append(" (SELECT USERGRPGROUP_CODE, GRPFUNCTION_SERIAL ");
			sBuilder.append("     FROM GEN_SEC_USER_RVKD_FUNCTIONS rvk Join GEN_SEC_USERS usr on usr.user_Code=rvk.user_code ");
			sBuilder.append(" and nvl(USER_DELETED,0)=0 and nvl(usr.locked,0)=0 ");
			sBuilder.append("  And Lower(usr.User_name)=lower(?");
			sBuilder.append(") ");
			if (groupCode != null) {
				sBuilder.append(" And USERGRPGROUP_CODE =  ");
				sBuilder.append(groupCode.toString());
			}
			sBuilder.append(")  order by  MNUITEM_INDEX ");

			ps = connection.prepareStatement(sBuilder.toString());
			ps.setString(1, userName);
			ps.setString(2, userName);
			rs = ps.executeQuery();
			pages = new ArrayList<PageDto>();
			while (rs.next()) {
				PageDto page = new PageDto();
				page.setPageCode(rs.getLong("ViewCode"));
				page.setPageURL(rs.getString("viewUrl"));
				page.setPageName(rs.getString("viewName"));
				page.setModuleCode(rs.getLong("moduleCode"));
				page.setPageOrder(rs.getLong("MNUITEM_INDEX"));
				page.setPageGrpCode(rs.getLong("MNUITEM_CODE"));
				page.setPageGrpName(rs.getString("MNUITEM_NAME"));
				page.setPageNavCase(rs.getString("DEV_NAVCASE"));

				pages.add(page);
			}
			return pages;

		} catch (SQLException e) {
			throw e;
		} finally {
			if (!connection.isClosed()) {
				connection.close();
				connection = null;
			}
		}
	}

	/**
	 * Returns the existing record, with no insert, when a non-deleted user already has this civil
	 * id. Otherwise it inserts the user and group membership and returns the same input DTO filled
	 * with the generated name and the new user code.
	 */
	@Override
	public UserDTO addUser(UserDTO user) throws SQLException {
		Connection connection = DBConnection.getConnection();

		try {
			String userName = "";
			// The existence check and name generation run on the same connection as the inserts
			// that follow.
			UserDTO usrDTO = checkExistUserName(user.getCivilId(), connection);
			if (usrDTO != null) {
				return usrDTO;
			} else {
				userName = generateUserName(user.getUserType(), connection);
			}

			// Both inserts run as one PL/SQL block in a single call. The second insert reads
			// user_Code back from GEN_SEC_USERS by civil id, so it must come after the first.
			// APP_PERM_TYPE_CODE is fixed at 1, and a null min code or limited flag is written as
			// 0.
			StringBuilder sBuilder = new StringBuilder(" Begin ");
			sBuilder.append(" Insert into GEN_SEC_USERS ");
			sBuilder.append(" (USER_NAME,USER_PASSWORD,CIVIL_ID,APP_PERM_TYPE_CODE,USR_TYPE,USR_DISPLAY_NAME,USR_MIN_CODE,USR_IS_LIMITED) ");
			sBuilder.append(" values('");
			sBuilder.append(userName);
			sBuilder.append("',?,");
			sBuilder.append(user.getCivilId());
			sBuilder.append(",1,");
			sBuilder.append(user.getUserType());
			sBuilder.append(",?");
			sBuilder.append(",");
			sBuilder.append(user.getMinCode() == null ? 0 : user.getMinCode());
			sBuilder.append(",");
			sBuilder.append(user.getUsrLimited() == null ? 0 : user
					.getUsrLimited());
			sBuilder.append(");");
			// A null group code links the user to group 0. The select produces one membership row
			// for every non-deleted user with this civil id.
			sBuilder.append(" Insert into GEN_SEC_USER_GROUPS (Group_code,User_code,VALID_FROM_DATE) ");
			sBuilder.append(" select ");
			if (user.getGroupCode() != null)
				sBuilder.append(user.getGroupCode());
			else
				sBuilder.append(" 0 ");
			sBuilder.append(",user_Code,sysdate ");
			sBuilder.append(" from GEN_SEC_USERS usr  ");
			sBuilder.append(" where nvl(user_deleted,0)=0 and civil_id= ");
			sBuilder.append(user.getCivilId());
			sBuilder.append("; END;");

			CallableStatement cs = null;

			cs = connection.prepareCall(sBuilder.toString());
			// Placeholder 1 is the password and placeholder 2 is the display name, in the order
			// they appear in the values list. A null display name is stored as an empty string.
			cs.setString(1, DEFAULT_PASSWORD);
			cs.setString(2, user.getUserDisPlayName() == null ? "" : user
					.getUserDisPlayName());
			cs.executeUpdate();

			PreparedStatement ps = null;
			ResultSet rs = null;

			sBuilder = new StringBuilder(
					" select User_Code from GEN_SEC_USERS where  nvl(user_deleted,0)=0 and civil_id= ");
			sBuilder.append(user.getCivilId());
			ps = connection.prepareStatement(sBuilder.toString());
			rs = ps.executeQuery();
			// If more than one non-deleted row shares the civil id, the code of the last row read
			// is kept.
			while (rs.next()) {
				user.setUserCode(rs.getLong("User_Code"));
			}
			user.setUserName(userName);
			return user;

		} catch (SQLException e) {
			throw e;
		} finally {
			if (!connection.isClosed()) {
				connection.close();
				connection = null;
			}
		}
	}

	/**
	 * API to check user existence.
	 * 
	 * @param civilID
	 *            Employee civil id
	 * 
	 * @return user object if exist or null if the user not exist
	 * 
	 * @throws SQLException
	 */
	private UserDTO checkExistUserName(Long civilID, Connection connection)
			throws SQLException {
		UserDTO dto;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sBuilder = new StringBuilder(" select distinct *  ");
		sBuilder.append(" FROM ");
		sBuilder.append(" GEN_SEC_USERS  ");
		sBuilder.append(" Where nvl(USER_DELETED,0)=0 and civil_id =");
		sBuilder.append(civilID);

		ps = connection.prepareStatement(sBuilder.toString());
		rs = ps.executeQuery();

		// Only the first matching row is mapped, and only civil id, name, display name and user
		// code are filled.
		if (rs.next()) {
			dto = new UserDTO();
			dto.setCivilId(rs.getLong("civil_id"));
			dto.setUserName(rs.getString("user_name"));
			dto.setUserDisPlayName(rs.getString("USR_DISPLAY_NAME"));
			dto.setUserCode(rs.getLong("user_Code"));
			return dto;
		}

		return null;
	}

	/**
	 * Builds the directory entry from civil id, the user name set by addUser and the default
	 * password. The user name should be set before this is called.
	 */
	@Override
	public void addUserToLDAP(UserDTO user) throws LDAPUserCreationException,
			OIDInitializationException {
		LDAPUser ldapUser = new LDAPUser(user.getCivilId(), user.getUserName(),
				DEFAULT_PASSWORD);
		String empName = user.getUserDisPlayName();
		// Dots become spaces before splitting. For example, "Ali.M Hassan" becomes "Ali M Hassan",
		// which gives first name "Ali" and last name "Hassan". A single word such as "Ali" is used
		// as both first and last name. A null or empty display name leaves both names unset.
		if (null != empName && !empName.equals("")) {
			empName = empName.replace('.', ' ');
			String[] nameParts = empName.split(" ");
			if (null != nameParts && nameParts.length > 0) {
				ldapUser.setFName(nameParts[0]);
				if (nameParts.length > 1)
					ldapUser.setLName(nameParts[nameParts.length - 1]);
				else
					ldapUser.setLName(nameParts[0]);

			}
		}
		OIDUtils.createUser(ldapUser);

	}

	/**
	 * Returns the names of users of the given type that also exist in the directory, joined by
	 * commas, or null when none match. Exceptions other than SQLException from the directory check
	 * are wrapped in SQLException.
	 */
	@Override
	public String getExistedUsernames(int usrType) throws SQLException {

		Connection connection = DBConnection.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sBuilder = new StringBuilder(
				" select distinct user_name  ");
		sBuilder.append(" FROM ");
		sBuilder.append(" GEN_SEC_USERS  ");
		sBuilder.append(" Where USR_TYPE =");
		sBuilder.append(usrType);

		try {
			ps = connection.prepareStatement(sBuilder.toString());

			rs = ps.executeQuery();
			String usrName = "";
			StringBuilder usrExist = new StringBuilder();
			while (rs.next()) {
				usrName = rs.getString("user_name");
				// One directory lookup is made per database row, so the time taken grows with the
				// number of users of that type.
				if (OIDUtils.checkUserExist(usrName)) {
					usrExist.append(usrName);
					usrExist.append(",");
				}
			}
			if (usrExist.length() <= 0)
				return null;
			// Drops the trailing comma. For example, "u1,u2," becomes "u1,u2".
			return usrExist.toString().substring(0, usrExist.length() - 1);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (!connection.isClosed()) {
				connection.close();
			}
		}

	}

	/**
	 * Starts numbering at the total row count plus one and counts upward until a name is unused.
	 * For example, with 57 rows and type 2 it tries UAG10058, then UAG10059 if that name is taken,
	 * and so on. For other types it tries U10058.
	 */
	private String generateUserName(Long usrType, Connection connection)
			throws SQLException {
		Long usrcount = getUsersCount(connection);
		boolean usrNameValid = false;

		StringBuilder validUserName = new StringBuilder("");

		// try successive numbers after the current user count until an unused name is found
		++usrcount;
		while (!usrNameValid) {
			validUserName.setLength(0);

			// Long.equals compares values, so a boxed 2 from any source matches.
			if (_USER_WKLAA.equals(usrType))
				validUserName.append(_USER_WKLAA_BASE);
			else
				validUserName.append(_USER_BASE);

			validUserName.append(usrcount.toString());

			usrNameValid = checkValidUserName(validUserName.toString(),
					connection);
			++usrcount;
		}

		return validUserName.toString();
	}

	/**
	 * Counts every row in GEN_SEC_USERS, including deleted users.
	 */
	private Long getUsersCount(Connection connection) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sBuilder = new StringBuilder(
				" select nvl(count(*),0) as usrCount  ");
		sBuilder.append(" FROM ");
		sBuilder.append(" GEN_SEC_USERS ");

		ps = connection.prepareStatement(sBuilder.toString());
		rs = ps.executeQuery();
		if (rs.next()) {
			return rs.getLong("usrCount");
		}

		return 0L;
	}

	/**
	 * Returns true only when no row has this name, compared case-insensitively. Deleted users also
	 * count as taken, so their names are not reused.
	 */
	private boolean checkValidUserName(String userName, Connection connection)
			throws SQLException {

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sBuilder = new StringBuilder(" select distinct *  ");
		sBuilder.append(" FROM ");
		sBuilder.append(" GEN_SEC_USERS  ");
		sBuilder.append(" Where lower(USER_NAME) ='");
		sBuilder.append(userName.toLowerCase());
		sBuilder.append("'");

		ps = connection.prepareStatement(sBuilder.toString());
		rs = ps.executeQuery();
		if (rs.next()) {
			ps.close();
			return false;
		}

		ps.close();
		return true;
	}

	/**
	 * For each group of the named user whose membership is not locked, adds a grant for the dev
	 * object behind menu item pageCode. Groups that already hold that dev object are skipped. When
	 * groupCode is given, only that group is granted.
	 */
	@Override
	public void grantUserToPage(String userName, Long pageCode, Long groupCode)
			throws SQLException {
		Connection connection = DBConnection.getConnection();

		try {
			StringBuilder sBuilder = new StringBuilder(
			"   ");
			sBuilder.append(" insert into GEN_SEC_GROUP_GRANT_FUNCTIONS(group_code,DEVOBJECT_GRANTEDFORM)");
			// DISTINCT collapses repeated (group, dev object) pairs so each group gets at most one
			// new grant row per call. Menu items with a null MNU_DEV_CODE add nothing.
			sBuilder.append(" select distinct group_Code, MNU_DEV_CODE ");
			sBuilder.append(" from GEN_SEC_USER_Groups usrGrp ");
			sBuilder.append(" , Gen_Sec_users usr,GEN_SEC_MOD_MENU_ITEMS ");
			sBuilder.append(" where usr.user_Code=usrGrp.user_code "); 
			sBuilder.append(" and not MNU_DEV_CODE is null and MNUITEM_CODE= ");
			sBuilder.append(pageCode);
			sBuilder.append(" and nvl(usrGrp.locked  ,0)=0"); 
			// The exclusion is by group alone: any grant in that group whose dev object belongs to
			// menu item pageCode counts as already granted. Calling this twice therefore inserts
			// nothing the second time.
			sBuilder.append(" and group_Code not in (select group_Code from GEN_SEC_GROUP_GRANT_FUNCTIONS granted ");
			sBuilder.append(" join GEN_SEC_MOD_MENU_ITEMS itm on itm.MNU_DEV_CODE=granted.DEVOBJECT_GRANTEDFORM and  MNUITEM_CODE= ");
			sBuilder.append(pageCode);
			sBuilder.append(")And Lower(usr.User_name)=lower(?");
			sBuilder.append(")");
			if(groupCode != null) {
				sBuilder.append(" And Group_Code= ");
				sBuilder.append(groupCode);
			}

			CallableStatement cs = null;

			cs = connection.prepareCall(sBuilder.toString());
			cs.setString(1, userName);
			cs.executeUpdate();

		} catch (SQLException e) {
			throw e;
		} finally {
			if (!connection.isClosed()) {
				connection.close();
				connection = null;
			}
		}
	}

	/**
	 * Moves every membership row of the named user (matched case-insensitively) from oldGroupCode
	 * to newGroupCode. If the user is not in the old group, no rows change and no error is raised.
	 */
	@Override
	public void moveUserToGroup(String userName, Long oldGroupCode,
			Long newGroupCode) throws SQLException {
		Connection connection = DBConnection.getConnection();

		try {
			StringBuilder sBuilder = new StringBuilder(
			"   ");  
			sBuilder.append(" update GEN_SEC_USER_Groups set group_Code= ");
			sBuilder.append(newGroupCode);
			sBuilder.append(" where group_Code=  ");
			sBuilder.append(oldGroupCode);
			sBuilder.append(" and user_Code in ( ");
			sBuilder.append(" select User_Code from  Gen_Sec_users ");
			sBuilder.append(" where Lower(User_name)=lower(?");
			sBuilder.append("))");  

			CallableStatement cs = null;

			// The user name is bound as a parameter, and the returned update count is not checked.
			cs = connection.prepareCall(sBuilder.toString());
			cs.setString(1, userName);
			cs.executeUpdate();

		} catch (SQLException e) {
			throw e;
		} finally {
			if (!connection.isClosed()) {
				connection.close();
				connection = null;
			}
		}
	}
}
