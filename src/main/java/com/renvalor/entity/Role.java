package com.renvalor.entity;

/**
 * A row of the role table: a member's role in an organisation (see RoleEnum).
 */
public class Role {

	private int roleId;
	private String role;

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
}
