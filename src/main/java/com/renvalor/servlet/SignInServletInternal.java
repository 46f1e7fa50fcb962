/*
 * Checks an email and password sent as request parameters against the stored account and signs the
 * user in on a match. Stored passwords are expected as Base64 of an MD5 hex digest. A stored value
 * that is not Base64 is compared as it is, and a plain-text match is rehashed into the Base64 form
 * before login. When rememberMe is set, a random cookie id is issued and saved on the user. The
 * JSON reply is written from one Response in the finally block.
 */
package com.renvalor.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupInitManager;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet implementation class SignInServletInternal
 */
public class SignInServletInternal extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(SignInServletInternal.class);
	
	public void doGet(HttpServletRequest request, HttpServletResponse response){
		try {
    		doProcess(request, response);
    	} catch (Exception e){
    		s_logger.error("Failed to signin - " + ExceptionUtil.getDetails(e));
    	}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response){
		try {
    		doProcess(request, response);
    	} catch (Exception e){
    		s_logger.error("Failed to signin - " + ExceptionUtil.getDetails(e));
    	}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        // Dates in the reply use this pattern, with milliseconds after a colon.
        Gson  gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create(); 
		try {
			// A session is created even when sign-in then fails.
			request.getSession(Boolean.TRUE);
			String email = request.getParameter("emailId");
			String password = request.getParameter("password");
			// Only the exact string "true" turns remember-me on; anything else, including null,
			// leaves it off.
			boolean rememberMe = "true".equals(request.getParameter("rememberMe"));
			App app = App.getApp(request);
			ContentProvider cp = new ContentProvider("gc-signin-modal", request);
			// The check receives res, so on false the reply goes out with whatever status and
			// message it set.
			boolean isInputValid = SignupUtil.isSignInInputValid(email, password, app, cp, res);
			if (!isInputValid) {
				return;
			}
			UserDAO userDao = new UserDAO();
			User userData = userDao.selectByEmail(email);
			if(userData == null) {
				res.setMessage(cp.getContent("Sorry! Your account doesn't exist"));
				res.setStatus(Boolean.FALSE);
				return;
			}
			String dbPassword = userData.getPassword();
			if (!StringUtil.isValid(dbPassword)) {
				res.setMessage(cp.getContent("Sorry! Your password is incorrect"));
				res.setStatus(Boolean.FALSE);
				return;
			}
			// password
			boolean isBase64 = CodecUtil.isBase64(dbPassword);
			String decodePassword = dbPassword;
			if (isBase64) {
				decodePassword = CodecUtil.base64Decode(dbPassword);
			}
			String inputPasswordMD5 = CodecUtil.md5Hex(password);// md5 the password and check it with decodePassword
			// For example, when the stored value decodes to the 32-character hex MD5 of the
			// entered password, the two strings are equal and the user is signed in.
			if (inputPasswordMD5.equals(decodePassword)) {
				SignupInitManager.loginInit(userData, request);
				res.setStatus(Boolean.TRUE);
			} else {
				// only a password stored before hashing is compared as it is, never a stored MD5 hash
				if (!password.equals(dbPassword) || decodePassword.matches("[0-9a-f]{32}")) {
					res.setMessage(cp.getContent("Sorry! Your password is incorrect"));
				    res.setStatus(Boolean.FALSE);
				    return;
				}
				// At this point the stored plain text equals the entered password. It is hashed
				// and Base64-encoded in place, so later sign-ins take the first branch.
				String md5Pwd = CodecUtil.md5Hex(dbPassword);
		        String base64Pwd = CodecUtil.base64Encode(md5Pwd);
				userDao.updatePasswordByUserId(base64Pwd, userData.getUserId());
				SignupInitManager.loginInit(userData, request);
				res.setStatus(Boolean.TRUE);
			}
			if (rememberMe) {
                String cookieId = UUID.randomUUID().toString();
                // The cookie lives 60*60*24*30 = 2,592,000 seconds, which is 30 days, and the same
                // id is stored on the user row.
                SignupUtil.addCookie(response, cookieId,(60*60*24*30));
                userDao.updateCookieId(userData.getUserId(), cookieId);
            }
		} catch (IllegalArgumentException ie) {
			s_logger.error("Failed to authenticate user " + ExceptionUtil.getDetails(ie));
			// Messages from an IllegalArgumentException are shown to the client as they are; other
			// exceptions get SignupUtil.GENERIC_ERROR.
			res.setMessage(ie.getMessage());
			res.setStatus(Boolean.FALSE);
			return;
		} catch (Exception e) {
			s_logger.error("Failed to authenticate the user: " + ExceptionUtil.getDetails(e));
			res.setMessage(SignupUtil.GENERIC_ERROR);
			res.setStatus(Boolean.FALSE);
			return;
		} finally {
            out.print(gson.toJson(res));
            out.flush();
        }
	}
}
