/*
 * Takes a JSON user record from the request body and either updates the matching account or
 * creates a new one, then signs the user in. The record is looked up by email through UserDAO. An
 * existing account is changed only when the session user owns it; otherwise a new BASIC,
 * unverified user is inserted. Both branches reload the stored row, run
 * SignupInitManager.loginInit and put the row in the session under "user". Outcomes inside the
 * try, including early returns and caught errors, are written as JSON from the single Response
 * object in the finally block.
 */
package com.renvalor.common.servlet;

import com.google.gson.Gson;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HTTPRequestReader;
import com.renvalor.util.SignupInitManager;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class SaveUserAccountInformationServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(SaveUserAccountInformationServlet.class);
    public static final String FAILED_MSG = "Sorry! Failed to save account information due to invalid request.";
    public static final String NAME_NOT_FOUND = "Sorry! Couldn't find your full name in request.";
    public static final String EMAIL_NOT_FOUND = "Sorry! Couldn't find your email id in request.";
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
    	// Exceptions that escape doProcess are only logged here, and no reply is written for them.
    	try {
    		doProcess(request, response);
    	} catch (Exception e){
    		s_logger.error("Failed to store user informatin - " + ExceptionUtil.getDetails(e));
    	}
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
    	// This uses the same handling as doGet, so either HTTP method is accepted.
    	try {
    		doProcess(request, response);
    	} catch (Exception e){
    		s_logger.error("Failed to store user informatin - " + ExceptionUtil.getDetails(e));
    	}
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
    	Response res = new Response();
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        
        Gson gson = new Gson();
        try {
        	// The whole body is parsed as a User. Gson yields null for an empty body, and the next
        	// check turns that into FAILED_MSG.
        	User accountInfoRequest = gson.fromJson(HTTPRequestReader.readRequestBody(request), User.class);
        	if (accountInfoRequest == null) {
        		s_logger.info(FAILED_MSG);
        		res.setStatus(Boolean.FALSE);
        		res.setMessage(FAILED_MSG);
        		// Returning inside the try still runs the finally block, so the failure status and
        		// message are written out.
        		return;
        	}
        	if (!StringUtil.isValid(accountInfoRequest.getName())) {
        		res.setStatus(Boolean.FALSE);
        		res.setMessage(NAME_NOT_FOUND);
        		return;
        	}
        	if (!StringUtil.isValid(accountInfoRequest.getEmail())) {
        		res.setStatus(Boolean.FALSE);
        		res.setMessage(EMAIL_NOT_FOUND);
        		return;
        	}
        	UserDAO dao = new UserDAO();
        	User userData = dao.selectByEmail(accountInfoRequest.getEmail());
        	if (userData != null) {
        		// only the signed-in owner of the account may change it
        		User sessionUser = UpdatePersonnelDetailsServlet.getUserFromSession(request);
        		if (sessionUser == null || sessionUser.getUserId() != userData.getUserId()) {
        			res.setStatus(Boolean.FALSE);
        			res.setMessage(FAILED_MSG);
        			return;
        		}
        		s_logger.info("User " + accountInfoRequest.getEmail() + " found in DB. Updating account information.");
        		// The stored password is kept unless the request carries a new one. A new one is
        		// stored as Base64 of its MD5 hex string, the same form that sign-in decodes and
        		// compares.
        		String password = userData.getPassword();
        		if (StringUtil.isValid(accountInfoRequest.getPassword())) {
        			String md5Pwd = CodecUtil.md5Hex(accountInfoRequest.getPassword());
        			password = CodecUtil.base64Encode(md5Pwd);
        		}
        		dao.updateNamePasswordPhoneByUserId(accountInfoRequest.getName(), password, accountInfoRequest.getPhoneNum(), userData.getUserId());
        		// The row is re-read so the login state and the session hold it as written, not
        		// the request object.
        		userData = dao.select(userData.getUserId());
        		SignupInitManager.loginInit(userData, request);
                HttpSession session = request.getSession(Boolean.TRUE);
                session.setAttribute("user", userData);
        		JSONObject obj= new JSONObject();
                obj.put("userId", userData.getUserId());
                // The data is a one-element list holding {"userId": id}. Here obj.length() is 1,
                // so it only sizes the list.
                List<JSONObject> list = new ArrayList<>(obj.length());
                list.add(obj);
                res.setData(list);
                res.setStatus(Boolean.TRUE);
                return;
        	}
        	// Insert Record in User Table
        	s_logger.info("Inserting account information for user " + accountInfoRequest.getEmail());
        	// New accounts start as BASIC on all three user types and unverified, whatever the
        	// request carried for these fields.
        	accountInfoRequest.setUserType(UserType.BASIC);
        	accountInfoRequest.setFtUserType(UserType.BASIC);
        	accountInfoRequest.setHhUserType(UserType.BASIC);
        	accountInfoRequest.setIsVerified(Boolean.FALSE);
        	String md5Pwd = CodecUtil.md5Hex(accountInfoRequest.getPassword());
            String base64Pwd = CodecUtil.base64Encode(md5Pwd);
            accountInfoRequest.setPassword(base64Pwd);
        	dao.insert(accountInfoRequest);
        	// Reload the inserted record
        	userData = dao.selectByEmail(accountInfoRequest.getEmail());
        	SignupInitManager.loginInit(userData, request);
            HttpSession session = request.getSession(Boolean.TRUE);
            session.setAttribute("user", userData);
            JSONObject obj= new JSONObject();
            obj.put("userId", userData.getUserId());
            List<JSONObject> list = new ArrayList<>(obj.length());
            list.add(obj);
            res.setData(list);
            res.setStatus(Boolean.TRUE);
        } catch (Exception e) {
        	// A failure in parsing, lookup or saving becomes the generic error naming the support
        	// address. The details go only to the log.
        	s_logger.error("Failed to store user informatin - " + ExceptionUtil.getDetails(e));
        	res.setStatus(Boolean.FALSE);
        	res.setMessage(SignupServletInternal.GENERIC_ERROR);
        	return;
        } finally {
        	out.print(gson.toJson(res));
            out.flush();
        }
    }
}
