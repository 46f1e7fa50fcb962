/*
 * Keeps the trail of plan changes for each user and product. insert appends one row, and
 * selectUserSubscriptionDate reads the newest created_at among the rows whose plan, user and
 * product match. Each call opens and closes its own connection, and a SQLException is logged and
 * rethrown as an IllegalStateException.
 */
package com.renvalor.common.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The stripe_subscription_status_trail table: each change of a user's plan in a product, with the
 * plan before and after it.
 */
public class StripeSubscriptionStatusTrailDAO {

	private static final Logger s_logger = LogManager.getLogger(StripeSubscriptionStatusTrailDAO.class);

	private static final String INSERT_SQL = "INSERT INTO stripe_subscription_status_trail (user_id, product, prev_user_type, current_user_type) VALUES (?, ?, ?, ?)";
	/**
	 * The placeholders bind in the order plan, user id, product, which is also the order of
	 * selectUserSubscriptionDate's parameters.
	 */
	private static final String SELECT_LATEST_DATE_SQL = "SELECT MAX(created_at) FROM stripe_subscription_status_trail WHERE current_user_type = ? AND user_id = ? AND product = ?";

	/**
	 * created_at is not bound here, so the date query relies on the table to fill it in.
	 */
	public void insert(int userId, String product, String prevUserType, String currentUserType) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
			statement.setInt(1, userId);
			statement.setString(2, product);
			statement.setString(3, prevUserType);
			statement.setString(4, currentUserType);
			statement.executeUpdate();
		} catch (SQLException e) {
			s_logger.error("Failed to insert the subscription status trail of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the subscription status trail");
		}
	}

	/**
	 * When the user last moved to the plan in the product; null when never.
	 */
	public Date selectUserSubscriptionDate(String userType, int userId, String product) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_LATEST_DATE_SQL)) {
			statement.setString(1, userType);
			statement.setInt(2, userId);
			statement.setString(3, product);
			try (ResultSet resultSet = statement.executeQuery()) {
				// MAX over no matching rows still returns one row holding NULL, so getTimestamp
				// returns null in that case. For example, a user who never moved to the plan gets
				// one NULL row and the method returns null. The Timestamp is returned as a
				// java.util.Date.
				return resultSet.next() ? resultSet.getTimestamp(1) : null;
			}
		} catch (SQLException e) {
			s_logger.error("Failed to select the subscription date of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the subscription date");
		}
	}
}
