package com.renvalor.framework.license;

import com.renvalor.util.StringUtil;
import com.websina.license.LicenseManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Seats of a concurrent-user licence: each session holds one until it ends. The licence feature
 * 'ConcurrentUsers' gives the number of seats; without it the seats are not limited.
 */
public class ConcurrentLicense {

	public static final String CONCURRENT_USERS = "ConcurrentUsers";
	public static final String SEATS_TAKEN_MSG = "Sorry! All the concurrent user seats of the license are in use. Please try again later.";

	private static final Set<String> s_sessionIds = ConcurrentHashMap.newKeySet();

	/**
	 * Gives the request's session a seat, or refuses it when every seat is taken.
	 */
	public static synchronized void accept(HttpServletRequest request) throws IllegalAccessException {
		String sessionId = request.getSession(true).getId();
		if (s_sessionIds.contains(sessionId)) {
			return;
		}
		String seats = LicenseManager.getInstance().getFeature(CONCURRENT_USERS);
		if (StringUtil.isValid(seats) && activeSessions() >= Integer.parseInt(seats.trim())) {
			throw new IllegalAccessException(SEATS_TAKEN_MSG);
		}
		s_sessionIds.add(sessionId);
	}

	public static void sessionDestroyed(HttpSession session) {
		s_sessionIds.remove(session.getId());
	}

	public static int activeSessions() {
		return s_sessionIds.size();
	}
}
