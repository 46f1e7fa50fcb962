/*
 * Reads and writes orgs and user memberships in the org and user_org tables. Lookups that yield
 * one org go through selectOrg, which binds parameters in order and maps the first row to an Org
 * with id and name. Invitation changes go through update, which returns the number of changed
 * rows. insertOrgWithAdmin is the only method that runs two statements, and it does so in one
 * transaction on one connection. Each SQLException is logged and rethrown as
 * IllegalStateException.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The org and user_org tables of the main database. Failures become IllegalStateException.
 */
public class UserOrgDAO {

	private static final Logger s_logger = LogManager.getLogger(UserOrgDAO.class);

	/**
	 * Public, so other code can pass the same status string to the update methods.
	 */
	public static final String ACCEPTED = "ACCEPTED";

	private static final String SELECT_BY_USER_ID_SQL = "SELECT user_id, org_id FROM user_org WHERE user_id = ?";
	/**
	 * "Latest" means the membership row with the highest user_org_id.
	 */
	private static final String SELECT_JOINED_LATEST_SQL = "SELECT o.org_id, o.org_name FROM user_org uo JOIN org o ON uo.org_id = o.org_id WHERE uo.user_id = ? ORDER BY uo.user_org_id DESC LIMIT 1";
	/**
	 * invitation_status is not filtered, so a membership in any status counts.
	 */
	private static final String SELECT_JOINED_SQL = "SELECT o.org_id, o.org_name FROM user_org uo JOIN org o ON uo.org_id = o.org_id WHERE uo.user_id = ? AND uo.org_id = ?";
	/** The first org that the key's user administers. */
	private static final String SELECT_JOINED_BY_API_KEY_SQL = "SELECT o.org_id, o.org_name FROM api_access a JOIN user_org uo ON a.user_id = uo.user_id JOIN org o ON uo.org_id = o.org_id WHERE a.api_key = ? AND uo.is_org_admin = TRUE ORDER BY uo.user_org_id LIMIT 1";
	/**
	 * There is no org filter, so every membership row of the user is changed.
	 */
	private static final String UPDATE_INVITATION_STATUS_SQL = "UPDATE user_org SET invitation_status = ? WHERE user_id = ?";
	private static final String UPDATE_INVITATION_STATUS_IN_ORG_SQL = "UPDATE user_org SET invitation_status = ? WHERE user_id = ? AND org_id = ?";
	private static final String INSERT_ORG_SQL = "INSERT INTO org (org_name, created_by) VALUES (?, ?)";
	private static final String INSERT_USER_ORG_SQL = "INSERT INTO user_org (user_id, org_id, is_org_admin, invitation_status) VALUES (?, ?, ?, ?)";

	public List<UserOrg> selectByUserId(int userId) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			List<UserOrg> userOrgs = new ArrayList<>();
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					// A user with no memberships gets an empty list.
					userOrgs.add(new UserOrg(resultSet.getInt("user_id"), resultSet.getInt("org_id")));
				}
			}
			return userOrgs;
		} catch (SQLException e) {
			s_logger.error("Failed to select the orgs of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the user's orgs");
		}
	}

	/**
	 * The org the user joined last; null when the user is in none.
	 */
	public Org selectJoinedLatestDataByUserId(int userId) {
		return selectOrg(SELECT_JOINED_LATEST_SQL, userId);
	}

	/**
	 * The org, when the user is one of its members; else null.
	 */
	public Org selectJoinedDataByUserIdOrgId(int userId, int orgId) {
		return selectOrg(SELECT_JOINED_SQL, userId, orgId);
	}

	/**
	 * The org that owns the API key; null when none does.
	 */
	public Org selectJoinedDataByAPIKey(String apiKey) {
		return selectOrg(SELECT_JOINED_BY_API_KEY_SQL, apiKey);
	}

	/**
	 * Sets the status of the user's invitations to every org; returns how many rows changed.
	 */
	public int updateInvitationStatusByUserId(String status, int userId) {
		return update(UPDATE_INVITATION_STATUS_SQL, status, userId);
	}

	/**
	 * Sets the status of the user's invitation to the org; returns how many rows changed.
	 */
	public int updateInvitationStatusByUserIdOrgId(String status, int userId, int orgId) {
		return update(UPDATE_INVITATION_STATUS_IN_ORG_SQL, status, userId, orgId);
	}

	/**
	 * A new org with the user as its admin; returns the org id.
	 */
	public int insertOrgWithAdmin(String orgName, int userId) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			// Auto-commit is off so the org row and the admin membership are committed together or
			// not at all.
			cxn.setAutoCommit(false);
			// RETURN_GENERATED_KEYS lets the new org_id be read back for the membership row.
			try (PreparedStatement org = cxn.prepareStatement(INSERT_ORG_SQL, Statement.RETURN_GENERATED_KEYS);
					PreparedStatement member = cxn.prepareStatement(INSERT_USER_ORG_SQL)) {
				org.setString(1, orgName);
				org.setInt(2, userId);
				org.executeUpdate();
				int orgId;
				try (ResultSet keys = org.getGeneratedKeys()) {
					// The first column of the first generated key row is taken as the new org_id.
					keys.next();
					orgId = keys.getInt(1);
				}
				member.setInt(1, userId);
				member.setInt(2, orgId);
				// The creator becomes admin with the invitation already ACCEPTED, so
				// SELECT_JOINED_BY_API_KEY_SQL can match this org for the creator's API key.
				member.setBoolean(3, true);
				member.setString(4, ACCEPTED);
				member.executeUpdate();
				cxn.commit();
				return orgId;
			} catch (SQLException e) {
				// Rollback removes the uncommitted org row when the membership insert fails; the
				// rethrown exception is then logged by the outer handler.
				cxn.rollback();
				throw e;
			}
		} catch (SQLException e) {
			s_logger.error("Failed to create org " + orgName + " for user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't create the org");
		}
	}

	private static int update(String sql, Object... params) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			return statement.executeUpdate();
		} catch (SQLException e) {
			// params[1] is the userId for both update statements, because the status is always
			// passed first.
			s_logger.error("Failed to update the invitation of user " + params[1] + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update the invitation");
		}
	}

	private static Org selectOrg(String sql, Object... params) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// Parameters are bound 1-based in the order the caller passed them.
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				// No matching row gives null, which the public lookups return as "no such org".
				if (!resultSet.next()) {
					return null;
				}
				Org org = new Org();
				org.setOrgId(resultSet.getInt("org_id"));
				org.setOrgName(resultSet.getString("org_name"));
				return org;
			}
		} catch (SQLException e) {
			s_logger.error("Failed to select the org: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the org");
		}
	}
}
