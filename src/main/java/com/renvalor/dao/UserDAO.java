/*
 * Moves User objects to and from the user table of the main database. Two private helpers do the
 * work: selectOne binds a single parameter, reads the first matching row and builds a User through
 * map; execute binds any number of parameters in order and runs an update. Each public method
 * picks a SQL constant and passes its arguments in the order of that statement's placeholders.
 * User types are stored as enum names and read back through UserType.valueOf.
 */
package com.renvalor.dao;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The user table of the main database. Failures become IllegalStateException.
 */
public class UserDAO {

	private static final Logger s_logger = LogManager.getLogger(UserDAO.class);

	/**
	 * map reads SELECT * by column name, so added columns are ignored, but a renamed column fails
	 * with SQLException.
	 */
	private static final String SELECT_BY_ID_SQL = "SELECT * FROM user WHERE user_id = ?";
	private static final String SELECT_BY_EMAIL_SQL = "SELECT * FROM user WHERE email = ?";
	/**
	 * cookie_id, the cloud limits, default_org_id and last_visited_org_id are not in this insert,
	 * so new rows get whatever defaults the table defines for them.
	 */
	private static final String INSERT_SQL = "INSERT INTO user (name, email, password, enterprise, phone_num, user_type, ft_user_type, hh_user_type, is_verified) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String UPDATE_NAME_ENTERPRISE_SQL = "UPDATE user SET name = ?, enterprise = ? WHERE user_id = ?";
	private static final String UPDATE_PASSWORD_SQL = "UPDATE user SET password = ? WHERE user_id = ?";
	private static final String UPDATE_NAME_PASSWORD_PHONE_SQL = "UPDATE user SET name = ?, password = ?, phone_num = ? WHERE user_id = ?";
	private static final String UPDATE_COOKIE_ID_SQL = "UPDATE user SET cookie_id = ? WHERE user_id = ?";
	private static final String UPDATE_IS_VERIFIED_SQL = "UPDATE user SET is_verified = ? WHERE user_id = ?";
	private static final String UPDATE_LAST_VISITED_ORG_SQL = "UPDATE user SET last_visited_org_id = ? WHERE user_id = ?";
	private static final String UPDATE_GC_LIMIT_SQL = "UPDATE user SET gc_cloud_limit = ? WHERE user_id = ?";
	private static final String UPDATE_FT_LIMIT_SQL = "UPDATE user SET ft_cloud_limit = ? WHERE user_id = ?";

	/**
	 * Null when no user has this id.
	 */
	public User select(int userId) {
		return selectOne(SELECT_BY_ID_SQL, userId);
	}

	/**
	 * Null when no user has this e-mail address.
	 */
	public User selectByEmail(String email) {
		// When several rows share the address, only the first one returned is used.
		return selectOne(SELECT_BY_EMAIL_SQL, email);
	}

	public void insert(User user) {
		// The nine arguments must keep the placeholder order; each user type goes through name, so
		// a null type is stored as NULL.
		execute(INSERT_SQL, user.getName(), user.getEmail(), user.getPassword(), user.getEnterprise(), user.getPhoneNum(),
				name(user.getUserType()), name(user.getFtUserType()), name(user.getHhUserType()), user.isVerified());
	}

	public void updateNameAndEnterpriseByUserId(String name, String enterprise, int userId) {
		// SET values come first and the id last, so ("N", "E", 7) sets name N and enterprise E on
		// user 7.
		execute(UPDATE_NAME_ENTERPRISE_SQL, name, enterprise, userId);
	}

	public void updatePasswordByUserId(String password, int userId) {
		execute(UPDATE_PASSWORD_SQL, password, userId);
	}

	public void updateNamePasswordPhoneByUserId(String name, String password, String phoneNum, int userId) {
		execute(UPDATE_NAME_PASSWORD_PHONE_SQL, name, password, phoneNum, userId);
	}

	/**
	 * The id of the user's "remember me" cookie.
	 */
	public void updateCookieId(int userId, String cookieId) {
		// cookieId is passed before userId because it fills the SET placeholder, not the WHERE
		// one.
		execute(UPDATE_COOKIE_ID_SQL, cookieId, userId);
	}

	public void updateIsVerifiedByUserId(Boolean isVerified, int userId) {
		execute(UPDATE_IS_VERIFIED_SQL, isVerified, userId);
	}

	public void updateLastVisitedOrgByUserId(int orgId, int userId) {
		execute(UPDATE_LAST_VISITED_ORG_SQL, orgId, userId);
	}

	/**
	 * The monthly upload limit of the GC log analyser.
	 */
	public void updateGcUserLimitByUserId(int limit, int userId) {
		// An unknown userId changes no row and raises nothing, because execute discards the update
		// count.
		execute(UPDATE_GC_LIMIT_SQL, limit, userId);
	}

	/**
	 * The monthly upload limit of the thread dump analyser.
	 */
	public void updateFtUserLimitByUserId(int limit, int userId) {
		execute(UPDATE_FT_LIMIT_SQL, limit, userId);
	}

	private static User selectOne(String sql, Object param) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			// setObject lets one helper take both an int id and a String e-mail address.
			statement.setObject(1, param);
			try (ResultSet resultSet = statement.executeQuery()) {
				// next() moves onto the first row; any further rows are ignored.
				return resultSet.next() ? map(resultSet) : null;
			}
		} catch (SQLException e) {
			// The logged parameter is either the user id or the e-mail address, whichever the
			// caller searched by.
			s_logger.error("Failed to select the user " + param + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the user");
		}
	}

	private static void execute(String sql, Object... params) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are 1-based, so params[0] fills placeholder 1.
				statement.setObject(i + 1, params[i]);
			}
			statement.executeUpdate();
		} catch (SQLException e) {
			// Every update logs and throws the same message, whichever statement failed.
			s_logger.error("Failed to store the user: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't store the user");
		}
	}

	private static User map(ResultSet resultSet) throws SQLException {
		User user = new User();
		user.setUserId(resultSet.getInt("user_id"));
		user.setName(resultSet.getString("name"));
		user.setEmail(resultSet.getString("email"));
		user.setPassword(resultSet.getString("password"));
		user.setEnterprise(resultSet.getString("enterprise"));
		user.setPhoneNum(resultSet.getString("phone_num"));
		user.setUserType(userType(resultSet.getString("user_type")));
		user.setFtUserType(userType(resultSet.getString("ft_user_type")));
		user.setHhUserType(userType(resultSet.getString("hh_user_type")));
		// getInt gives 0 for SQL NULL, so an unset limit or org id reads as 0; getBoolean likewise
		// gives false.
		user.setGcCloudLimit(resultSet.getInt("gc_cloud_limit"));
		user.setFtCloudLimit(resultSet.getInt("ft_cloud_limit"));
		user.setDefaultOrgId(resultSet.getInt("default_org_id"));
		user.setLastVisitedOrgId(resultSet.getInt("last_visited_org_id"));
		user.setIsVerified(resultSet.getBoolean("is_verified"));
		return user;
	}

	private static String name(UserType userType) {
		// name() stores the constant's name, the same string that userType turns back into the
		// enum.
		return userType == null ? null : userType.name();
	}

	private static UserType userType(String name) {
		// valueOf throws IllegalArgumentException for a stored string that matches no constant;
		// selectOne only catches SQLException, so that error reaches the caller.
		return name == null ? null : UserType.valueOf(name);
	}
}
