/*
 * Static entry point for user security: page authorization lookups, user creation, page grants and
 * group moves go to one shared UserAuthorizationDAOImpl, OID settings are read through a fresh
 * OidDAOImpl per call, and the OID calls go to OIDUtils. The lookup methods and getOidConfigParams
 * print an SQLException and return null, so callers must tell a null failure apart from an empty
 * result. addUser writes to the database before it tries LDAP. OIDUtils keeps process-wide state,
 * so initialize must succeed before checkUserExistInOid can answer.
 */
package com.ellavel.gen.sec;

import com.ellavel.gen.sec.dao.OidDAO;
import com.ellavel.gen.sec.dao.UserAuthorizationDAO;
import com.ellavel.gen.sec.dao.ora.OidDAOImpl;
import com.ellavel.gen.sec.dao.ora.UserAuthorizationDAOImpl;
import com.ellavel.gen.sec.dto.PageDto;
import com.ellavel.gen.sec.dto.UserDTO;
import com.ellavel.oid.integration.exception.LDAPUserCreationException;
import com.ellavel.oid.integration.exception.OIDInitializationException;
import com.ellavel.oid.integration.manager.OIDUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class GenSecHelper {
	
	/**
	 * Created once when the class loads and shared by every static method and by any instance of
	 * this class.
	 */
	private static final UserAuthorizationDAO userAuthorizationDAO = new UserAuthorizationDAOImpl();

	private static UserAuthorizationDAO getUserAuthorizationDAOInstance() {
		return userAuthorizationDAO;
	}	
	
	public static List<PageDto> getAuthorizedPages(Long userCode, Long groupCode) {
		try {
			return GenSecHelper.getUserAuthorizationDAOInstance().getAuthorizedPagesByUserAndGrp(userCode, groupCode);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Unlike its overloads this one needs an instance; an SQLException from the DAO is still
	 * caught, printed and turned into a null return.
	 */
	public List<PageDto> getAuthorizedPages(Long userCode, Long groupCode, Long moduleCode) throws SQLException {
		try {
			return getUserAuthorizationDAOInstance().getAuthPagesByUserAndGrpAndModule(userCode, groupCode, moduleCode);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public static List<PageDto> getAuthorizedPages(String userName, Long groupCode) {
		try {
			return GenSecHelper.getUserAuthorizationDAOInstance().getAuthorizedPagesByUserNameAndGrp(userName, groupCode);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public static List<PageDto> getAuthorizedPages(String userName, Long groupCode, Long moduleCode) {
		try {
			return getUserAuthorizationDAOInstance().getAuthorizedPagesModByUserNameAndGrp(userName, groupCode, moduleCode);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each call builds its own OidDAOImpl; the raw map holds String names and values as OidDAOImpl
	 * fills it, or is null after a printed SQLException.
	 */
	public static HashMap getOidConfigParams() {
		final OidDAO oidDAO = new OidDAOImpl();
		try {
			return oidDAO.getOidConfigParams();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Saves the user in the database, then creates it in LDAP.
	 */
	public static UserDTO addUser(UserDTO user) {
		// The object the DAO returns replaces the argument. On SQLException null is returned and
		// nothing is created in LDAP.
		try {
			user = getUserAuthorizationDAOInstance().addUser(user);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

		// Runs after a successful database step. LDAP errors are printed and the DTO is still
		// returned.
		try {
			getUserAuthorizationDAOInstance().addUserToLDAP(user);
		} catch (LDAPUserCreationException e) {
			e.printStackTrace();
		} catch (OIDInitializationException e1) {
			e1.printStackTrace();
		}
		
		return user;
	}
	
	/**
	 * Returns true once a manager exists, including when an earlier call already created one with
	 * other settings; returns false only when building the manager fails.
	 */
	public static boolean initialize(String oidHost, String oidPort, String oidUser, String oidPassword, String oidSubscriberID) {
		return OIDUtils.initialize(oidHost, oidPort, oidUser, oidPassword, oidSubscriberID);
	}

	/**
	 * OIDUtils throws OIDInitializationException if initialize has not yet succeeded; other errors
	 * reach the caller unchanged.
	 */
	public static Boolean checkUserExistInOid(String uName) throws Exception{
		return OIDUtils.checkUserExist(uName);
	}

	/**
	 * Unlike most methods here, SQLException reaches the caller, as it does for the two below.
	 */
	public static String getExistedUsernames(int usrType) throws SQLException {
		return getUserAuthorizationDAOInstance().getExistedUsernames(usrType);
	}
	
	public static void grantUserToPage(String userName, Long pageCode, Long groupCode) throws SQLException {
		try {
			getUserAuthorizationDAOInstance().grantUserToPage(userName, pageCode, groupCode);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public static void moveUserToGroup(String userName, Long oldGroupCode, Long newGroupCode) throws SQLException {
		try {
			getUserAuthorizationDAOInstance().moveUserToGroup(userName, oldGroupCode, newGroupCode);
		} catch (SQLException e) {
			throw e;
		}
	}
}
