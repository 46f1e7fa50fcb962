/*
 * Appends one payment_trail row per call over JDBC, opening and closing its own connection. A
 * SQLException is logged with its details and rethrown as an IllegalStateException with a generic
 * message.
 */
package com.renvalor.common.dao;

import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The payment_trail table: each step of a user's plan changes.
 */
public class PaymentTrailDAO {

	private static final Logger s_logger = LogManager.getLogger(PaymentTrailDAO.class);

	private static final String INSERT_SQL = "INSERT INTO payment_trail (user_id, email, activity, product, subscription_type) VALUES (?, ?, ?, ?, ?)";

	public void insert(int userId, String email, ActivityType activity, String product, String subscriptionType) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
			statement.setInt(1, userId);
			statement.setString(2, email);
			// The activity is stored as its toString() text. A null activity throws
			// NullPointerException here, and the SQLException catch does not intercept it.
			statement.setString(3, activity.toString());
			statement.setString(4, product);
			statement.setString(5, subscriptionType);
			statement.executeUpdate();
		} catch (SQLException e) {
			s_logger.error("Failed to insert the payment trail of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the payment trail");
		}
	}
}
