/*
 * Contract for the authorization store that GenSecHelper reaches through one shared instance. It
 * covers page lookups keyed by user code or user name plus a group and optionally a module,
 * inserting a user, a separate LDAP creation step fed with the UserDTO the insert returns, and
 * page grants and group moves. Database methods report failure with SQLException; the LDAP step
 * uses its own two exceptions.
 */
package com.ellavel.gen.sec.dao;

import com.ellavel.gen.sec.dto.PageDto;
import com.ellavel.gen.sec.dto.UserDTO;
import com.ellavel.oid.integration.exception.LDAPUserCreationException;
import com.ellavel.oid.integration.exception.OIDInitializationException;

import java.sql.SQLException;
import java.util.List;

public interface UserAuthorizationDAO {

	List<PageDto> getAuthorizedPagesByUserAndGrp(Long userCode, Long groupCode) throws SQLException;
	List<PageDto> getAuthorizedPagesByUserNameAndGrp(String userName, Long groupCode) throws SQLException;

	List<PageDto> getAuthPagesByUserAndGrpAndModule(Long userCode, Long groupCode, Long moduleCode)
			throws SQLException;

	List<PageDto> getAuthorizedPagesModByUserNameAndGrp(String userName, Long groupCode, Long moduleCode)
			throws SQLException;

	UserDTO addUser(UserDTO user) throws SQLException;
	
	void addUserToLDAP(UserDTO user) throws LDAPUserCreationException, OIDInitializationException;

	String getExistedUsernames(int usrType) throws SQLException;

	void grantUserToPage(String userName, Long pageCode, Long groupCode) throws SQLException;

	void moveUserToGroup(String userName, Long oldGroupCode, Long newGroupCode) throws SQLException;

}
