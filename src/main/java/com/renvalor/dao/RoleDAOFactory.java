package com.renvalor.dao;

public class RoleDAOFactory {

	/**
	 * Roles are kept only in the enterprise database, so every caller gets the resident DAO.
	 */
	public static RoleDAO getRoleDAO() {
		return new RoleResidentDAO();
	}
}
