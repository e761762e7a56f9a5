/*
 * Carries one user between GenSecHelper.addUser and the authorization DAO, whose returned UserDTO
 * replaces the one passed in and then feeds the LDAP step. Plain bean: each setter stores its
 * value unchecked, and none of the flag or code fields is interpreted here.
 */
package com.ellavel.gen.sec.dto;

public class UserDTO {
	
	private Long userCode;
	private String userName;
	private Long civilId;	
	private Long userType;	
	private String userDisPlayName;
	private Long locked;
	private Long deleted;
	private Long minCode;	
	private Long groupCode;
	/**
	 * The only field with a default; every other field stays null until set, so a caller unboxing
	 * those Long getters must check for null first.
	 */
	private Long usrLimited = 0L;
	
	public void setUserCode(Long userCode) {
		this.userCode = userCode;
	}

	public Long getUserCode() {
		return userCode;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setCivilId(Long civilId) {
		this.civilId = civilId;
	}

	public Long getCivilId() {
		return civilId;
	}

	public void setUserType(Long userType) {
		this.userType = userType;
	}

	public Long getUserType() {
		return userType;
	}

	public void setUserDisPlayName(String userDisPlayName) {
		this.userDisPlayName = userDisPlayName;
	}

	public String getUserDisPlayName() {
		return userDisPlayName;
	}

	public void setLocked(Long locked) {
		this.locked = locked;
	}

	public Long getLocked() {
		return locked;
	}

	public void setDeleted(Long deleted) {
		this.deleted = deleted;
	}

	public Long getDeleted() {
		return deleted;
	}

	public void setMinCode(Long minCode) {
		this.minCode = minCode;
	}

	public Long getMinCode() {
		return minCode;
	}

	public void setGroupCode(Long groupCode) {
		this.groupCode = groupCode;
	}

	public Long getGroupCode() {
		return groupCode;
	}

	public void setUsrLimited(Long usrLimited) {
		this.usrLimited = usrLimited;
	}

	public Long getUsrLimited() {
		return usrLimited;
	}
}
