package com.renvalor.common.servlet;

import com.renvalor.entity.User;
import com.renvalor.util.TContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The signed-in user's details.
 */
public class UpdatePersonnelDetailsServlet {

	/**
	 * The user of the request's session; null when no one is signed in.
	 */
	public static User getUserFromSession(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session == null ? null : (User) session.getAttribute(TContext.USER);
	}
}
