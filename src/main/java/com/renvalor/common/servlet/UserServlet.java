package com.renvalor.common.servlet;

import com.renvalor.entity.UserEE;
import com.renvalor.util.StringUtil;

/**
 * Users of the enterprise edition.
 */
public class UserServlet {

	/**
	 * The user's name, else the e-mail address.
	 */
	public static String getUserName(UserEE userEE) {
		return StringUtil.isValid(userEE.getName()) ? userEE.getName() : userEE.getEmail();
	}
}
