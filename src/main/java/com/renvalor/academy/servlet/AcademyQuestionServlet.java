package com.renvalor.academy.servlet;

import com.renvalor.entity.User;
import com.renvalor.util.StringUtil;

/**
 * Questions of the academy.
 */
public class AcademyQuestionServlet {

	/**
	 * The name shown for the user: the name, else the e-mail address.
	 */
	public static String getUserName(User user) {
		return StringUtil.isValid(user.getName()) ? user.getName() : user.getEmail();
	}
}
