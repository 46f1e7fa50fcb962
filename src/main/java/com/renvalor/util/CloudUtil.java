package com.renvalor.util;

import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The organisation of a request, and the role of this instance in a cloud deployment. The role
 * comes from the system property 'instanceType': 'dashboard' (serves the pages) or 'receiver'
 * (takes the uploads); without it the instance is a dedicated one that does both.
 */
public class CloudUtil {

	public static final String INSTANCE_TYPE = "instanceType";
	public static final String DASHBOARD = "dashboard";
	public static final String RECEIVER = "receiver";
	public static final String ORG = "org";

	public static boolean isDashboardInstance() {
		return DASHBOARD.equalsIgnoreCase(System.getProperty(INSTANCE_TYPE));
	}

	public static boolean isReceiverInstance() {
		return RECEIVER.equalsIgnoreCase(System.getProperty(INSTANCE_TYPE));
	}

	/**
	 * The organisation given to the request (a child request, see setOrgInChildRequest), else the
	 * one kept in its session; null without a request or session.
	 */
	public static Org getOrg(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		if (request.getAttribute(ORG) instanceof Org) {
			return (Org) request.getAttribute(ORG);
		}
		HttpSession session = request.getSession(false);
		return session == null ? null : (Org) session.getAttribute(ORG);
	}

	/**
	 * Gives a request that the program builds (which has no session) the org of the request it
	 * works for.
	 */
	public static void setOrgInChildRequest(HttpServletRequest request, HttpServletRequest childRequest) {
		childRequest.setAttribute(ORG, getOrg(request));
	}

	public static void setOrgInSession(Org org, HttpServletRequest request) {
		request.getSession(true).setAttribute(ORG, org);
	}

	/**
	 * A new org for the user, with the user as its admin, named after the user's company (else
	 * the e-mail address).
	 */
	public static void createOrg(User user) {
		String orgName = StringUtil.isValid(user.getEnterprise()) ? user.getEnterprise() : user.getEmail();
		new UserOrgDAO().insertOrgWithAdmin(orgName, user.getUserId());
	}

	/**
	 * The key of an API key given as '<org>@<key>'; a key without '@' is the key itself.
	 */
	public static String extractKey(String apiKey) {
		return apiKey == null ? null : apiKey.substring(apiKey.lastIndexOf('@') + 1);
	}
}
