/*
 * Prepares a signed-in user's state for the application the request targets, then stores the user
 * in the HTTP session. loginInit picks one per-app initializer through App.getApp(request), makes
 * sure the user has an API access row, and then sets the session attribute. The initializers log
 * and swallow their own exceptions and return the same User, so the later steps still run. For the
 * cloud app, getUserOrgData chooses the org and may update the user's last visited org.
 */
package com.renvalor.util;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.dao.GCThresholdDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.entity.UserOrg;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.framework.acl.KeyGenerator;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignupInitManager {
	private static final Logger s_logger = LogManager.getLogger(SignupInitManager.class);

	/**
	 * Order matters here: the app initializer runs before the API access check and the session
	 * write, so the User stored in the session already carries any threshold set on it.
	 * getSession(true) creates a session if none exists.
	 */
	public static void loginInit(User user, HttpServletRequest request) {
		App appName = App.getApp(request);
		s_logger.info("loginInit appName - "+appName);
		switch (appName) {
		case GC_EASY:
			user = gceasyDashboardInitialize(user, request);
			break;
		case FAST_THREAD:
			user = fastThreadDashboardInitialize(user);
			break;
		case HEAP_HERO:
			user = heapHeroDashboardInitialize(user);
			break;
		case YCC:
			user = ycrashCloudDashboardInitialize(user, request);
			break;
		default:
			break;
		}

		// A row is inserted only when none exists for this user id, so repeated logins keep the
		// first generated key.
		APIAccessData apiAccessData = new APIAccessDAO().selectAPIAccessByUserId(user.getUserId());
		if (apiAccessData == null) {
			addAPIAccessData(user, request);
		}
		HttpSession session = request.getSession(Boolean.TRUE);
		session.setAttribute(TContext.USER, user);
		s_logger.info("User object has been set in session");
	}

	/**
	 * Any DAO exception is logged and returned as null, which gceasyDashboardInitialize treats the
	 * same as no stored threshold.
	 */
	public static GCThreshold lookupThreshold(int userId) {
		try {
			GCThresholdDAO dao = new GCThresholdDAO();
			return dao.selectByUserId(userId);
		} catch (Exception e) {
			s_logger.error("Failed to lookup GCThreshold for the user: "+userId);
			return null;
		}
	}


	/**
	 * Ids of zero or below are returned untouched. When no threshold is stored, defaults read
	 * through Threshold from the request are set on the User and also inserted, so the next login
	 * finds the stored row.
	 */
	public static User gceasyDashboardInitialize(User user, HttpServletRequest request) {
		try {
			if (user == null || user.getUserId() <= 0) {
				return user;
			}

			GCThreshold threshold = lookupThreshold(user.getUserId());
			if (threshold == null) {
			    // this user 1st time setting the threshold value
			    threshold = new GCThreshold(user.getUserId(), Threshold.GC_MAX_PAUSE_TIME.value(request), Threshold.GC_THROUGHPUT_PERCENTAGE.value(request));
			    new GCThresholdDAO().insert(user.getUserId(), Threshold.GC_MAX_PAUSE_TIME.value(request), Threshold.GC_THROUGHPUT_PERCENTAGE.value(request));
			}
			user.setGCThreshold(threshold);
		} catch(Exception e) {
			s_logger.error("Error while initializing GCeasy user - "+ExceptionUtil.getDetails(e));
		}
		return user;
	}

	public static User fastThreadDashboardInitialize(User user) {
		try {
			if (user == null || user.getUserId() <= 0) {
				return user;
			}
		} catch(Exception e) {
			s_logger.error("Error while initializing fastThread user - "+ExceptionUtil.getDetails(e));
		}
		return user;
	}

	public static User heapHeroDashboardInitialize(User user) {
		return user;
	}

	/**
	 * An org is created here only for a verified user with no UserOrg rows. An unverified new user
	 * gets none, and whatever getUserOrgData returns, null included, is still passed to
	 * setOrgInSession.
	 */
	public static User ycrashCloudDashboardInitialize(User user, HttpServletRequest request) {
		try {
			if (user == null || user.getUserId() <= 0) {
				return user;
			}

			List<UserOrg> userOrgs = new UserOrgDAO().selectByUserId(user.getUserId());
			// only create org when user is verified or else not created org here for a new user
			if (user.isVerified() && userOrgs.size() == 0) {
				// this is an existing user using the cloud feature 1st time
				CloudUtil.createOrg(user);
			}
			Org dbOrgData = getUserOrgData(user);
			CloudUtil.setOrgInSession(dbOrgData, request);
			s_logger.info("Org object has been set in session");
		} catch(Exception e) {
			s_logger.error("Error while initializing ycrash dashboard - "+ExceptionUtil.getDetails(e));
		}

		return user;		
	}

	/**
	 * When both the default and last-visited ids are zero, the latest joined org is used and saved
	 * as last visited. Otherwise the default wins: default 0 with last visited 7 selects org 7,
	 * and default 3 with last visited 7 selects 3. Returns null on error.
	 */
	public static Org getUserOrgData(User user){
		Org dbOrgData = null;
		try {
			UserOrgDAO userOrgDAO = new UserOrgDAO();
			if (user.getDefaultOrgId() == 0 && user.getLastVisitedOrgId() == 0) {
				dbOrgData = userOrgDAO.selectJoinedLatestDataByUserId(user.getUserId());
				// a new user who is not verified has no org yet
				if (dbOrgData != null) {
					new UserDAO().updateLastVisitedOrgByUserId(dbOrgData.getOrgId(), user.getUserId());
				}
			} else {
				int orgId = user.getDefaultOrgId() != 0 ? user.getDefaultOrgId() : user.getLastVisitedOrgId();
				dbOrgData = userOrgDAO.selectJoinedDataByUserIdOrgId(user.getUserId(), orgId);
			}
		} catch (Exception e) {
			s_logger.error("Failed to get the org data - "+ExceptionUtil.getDetails(e));
		}
		return dbOrgData;
	}

	/**
	 * Upper-cases only the first character, so "alice" becomes "Alice" and "mcDonald" becomes
	 * "McDonald". Input rejected by StringUtil.isValid gives an empty string, and any exception
	 * returns the input unchanged.
	 */
	public static String formatName(String name) {
		try {
			if (! StringUtil.isValid(name)) {
				return "";
			}
			return name.substring(0, 1).toUpperCase() + name.substring(1);
		} catch (Exception e) {
			s_logger.error("Failed to format the name: "+name+", because: "+ExceptionUtil.getDetails(e));
			return name;
		}
	}


	/**
	 * These defaults go into every new API access row. They are public and non-final, so changing
	 * them affects rows inserted afterwards.
	 */
	public static int DEFAULT_MAX_COUNT = 20;// max API call count
	public static int DEFAULT_TIME_PERIOD = 24;

	/**
	 * The generated key is stored together with the caller's remote address. Failures are only
	 * logged, so login still completes without an API access row.
	 */
	public static void addAPIAccessData(User user, HttpServletRequest request) {
		try {
			// add the default API access data
			String apiKey = KeyGenerator.generateKey();
			String ipAddress = request.getRemoteAddr();
			new APIAccessDAO().insert(user.getUserId(), apiKey, DEFAULT_MAX_COUNT, DEFAULT_TIME_PERIOD, ipAddress);
		} catch (Exception e) {
			s_logger.error("Failed to add apiKey in api_access table for user - "+user.getUserId()+", due to "+ExceptionUtil.getDetails(e));
		}
	}
}
