package com.renvalor.entity;

/**
 * A user's membership of an org (a user_org row).
 */
public class UserOrg {

	private final int userId;
	private final int orgId;

	public UserOrg(int userId, int orgId) {
		this.userId = userId;
		this.orgId = orgId;
	}

	public int getUserId() {
		return userId;
	}

	public int getOrgId() {
		return orgId;
	}
}
