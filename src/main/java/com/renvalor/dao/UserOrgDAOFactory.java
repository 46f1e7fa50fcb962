package com.renvalor.dao;

public class UserOrgDAOFactory {

	/**
	 * Orgs and their members are kept in the main database.
	 */
	public static UserOrgDAO getUserOrgDAO() {
		return new UserOrgDAO();
	}
}
