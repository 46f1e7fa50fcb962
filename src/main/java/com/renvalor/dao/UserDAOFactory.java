package com.renvalor.dao;

public class UserDAOFactory {

	/**
	 * Users are kept in the main database.
	 */
	public static UserDAO getUserDAO() {
		return new UserDAO();
	}
}
