/*
 * Registers a new user from request parameters and signs them in, replying in plain text rather
 * than JSON. doProcess runs isInputValid, then a captcha check unless captcha is off or the email
 * is one of RTUtil's test ids, then register. Validation failures are thrown as
 * IllegalArgumentException, and the message becomes the reply body. register hashes the password
 * into Base64 of its MD5 hex. It then either handles an email already on file, or inserts a BASIC
 * user, reloads it by email and calls SignupInitManager.loginInit.
 */
package com.renvalor.servlet;

import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.App;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.RTUtil;
import com.renvalor.util.SignupInitManager;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignupServletInternal extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(SignupServletInternal.class);
	
	public static final String SIGNIN_TYPE = "signinType";
	public static final String PARAM_TERMS ="terms";
	public static final String RS_STATUS ="RS_STATUS";
	public static final String EMAIL_REGEX = "^[\\w-\\+]+(\\.[\\w]+)*@[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,})$";
	public static final String CROSS_ICON="<i class=\"fa fa-times\" aria-hidden=\"true\" style=\"color:red;\"></i>";
	/**
	 * A password needs a digit, a lowercase and an uppercase letter, one of @#$%, and 6 to 20
	 * characters; for example, "Abc1@x" passes.
	 */
	private static final String PASSWORD_PATTERN =
	            "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%]).{6,20})";

	
	public static final String RQ_PARAM_NAME = "name";
	public static final String RQ_PARAM_EMAILID = "emailId";
	public static final String RQ_PARAM_PASSWORD = "password";
	public static final String RQ_PARAM_COMPANY_NAME= "companyName";
	public static final String RQ_PARAM_CAPTCHA= "captcha";
	
	/**
	 * The captcha is checked unless the servlet is built through the boolean constructor with
	 * false.
	 */
	private boolean isCaptchaRequired = Boolean.TRUE;
	public static final String TEST_EMAIL = "testing-team@mail.example";
	
	
	public SignupServletInternal(){};
	
	public SignupServletInternal(boolean isCaptchaRequired){
		this.isCaptchaRequired = isCaptchaRequired;
	}
	
	 public void doGet(HttpServletRequest request, HttpServletResponse response)
	    {
		 try {
			doProcess(request, response);
			} catch (Exception e){
	    		s_logger.error("Failed to signup - " + ExceptionUtil.getDetails(e));
	    	}
	    }
	 
	 public void doPost(HttpServletRequest request, HttpServletResponse response)
	    {
		 try {
			doProcess(request, response);
			} catch (Exception e){
	    		s_logger.error("Failed to signup - " + ExceptionUtil.getDetails(e));
	    	}
	    }
	 
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	try{
    		SignupUtil.addCookie(response, null, 0);
    		
    		App.getApp(request);
    		
    		
    		String userName = request.getParameter(RQ_PARAM_NAME);
			String emailId  = request.getParameter(RQ_PARAM_EMAILID);
			String password = request.getParameter(RQ_PARAM_PASSWORD);
			String companyName = request.getParameter(RQ_PARAM_COMPANY_NAME);
			String terms = request.getParameter(PARAM_TERMS);
			String gRecaptchaResponse  = request.getParameter(RQ_PARAM_CAPTCHA);
			
			// isInputValid never returns false: it returns true or throws, and the catch below
			// prints the thrown message.
			if(!isInputValid(userName,emailId,password,companyName,terms,gRecaptchaResponse,request)){
				return;
			}
		  	
			// Test addresses skip the captcha here, which matches isInputValid not asking them for
			// a captcha token.
			if(isCaptchaRequired && !RTUtil.getTestEmailIds().contains(emailId)) {
				boolean captchaCertified =  CaptchaVerifier.verify(gRecaptchaResponse, request);
			
				if(!captchaCertified) {
					response.getWriter().print("Sorry! Captcha verification failed");
					return;
				}
			}
		  	
			 boolean registered = register(userName, emailId, password, companyName,terms,request);
			if(registered) {
				// On success the reply body is the plain text "true".
				response.getWriter().print(Boolean.TRUE);
			}else {
				response.getWriter().print(GENERIC_ERROR);
			}
		  	   
   }
	    catch (Exception ex) {
	    	// The exception message is the whole reply, such as the joined validation text or
	    	// "Email Id is already registered".
	    	response.getWriter().print(ex.getMessage());
	    	s_logger.error("Failed to create the user: " + ExceptionUtil.getDetails(ex));
	    }
    }

    public static boolean isInputValid( String userName, String emailId,String password,String companyName, String terms ,String gRecaptchaResponse,HttpServletRequest  request) {
		// Every missing field is collected into one comma-separated message; with name and company
		// missing it reads "Please enter name, Please enter company".
		StringBuilder builder=new StringBuilder();
		if(!StringUtil.isValid(userName)) {
			builder.append("Please enter name");
		}
		if(!StringUtil.isValid(emailId)) {
			builder.append((builder.length()>0)?", Please enter email address":"Please enter email address");
		    
		}
		if(!StringUtil.isValid(password)) {
			builder.append((builder.length()>0)?", Please enter password": "Please enter password");
		}
		if(!StringUtil.isValid(companyName)) {
			builder.append((builder.length()>0)?", Please enter company": "Please enter company");
		}
		if(!StringUtil.isValid(terms)) {
			builder.append((builder.length()>0)?", Please accept terms & conditions": "Please accept terms & conditions");
		}
		// A captcha token is required only when an email is present and is not a test id.
		if(StringUtil.isValid(emailId) && !RTUtil.getTestEmailIds().contains(emailId)) {
			if(!StringUtil.isValid(gRecaptchaResponse)){
				builder.append((builder.length()>0)?", Please select captcha": "Please select captcha");
			}
		}
		
		String errText = builder.toString();
		 if(StringUtil.isValid(errText)) {
					throw new IllegalArgumentException(errText);
				}
		    return Boolean.TRUE;
	}
    
   
    /**
     * This is built once when the class loads, using the support address from EmailConfig.
     */
    public static final String GENERIC_ERROR = "Failed to process the request. Please reach to "+ EmailConfig.supportEmail() +"";
    
    public boolean register(final String userName, final String email, final String password, final String companyName, final String terms, HttpServletRequest  request) {
		return register(userName,email,password,companyName,terms,Boolean.FALSE,request);
	}
    
	public boolean register(final String userName, final String email, final String password, final String companyName, final String terms,boolean isTest,HttpServletRequest  request) {
		if (!StringUtil.isValid(userName)) {
			throw new IllegalArgumentException("Name is missing");
		}
		if (!StringUtil.isValid(email)) {
			throw new IllegalArgumentException("Email is missing");
		}
		// These checks throw on the first problem, unlike isInputValid, which joins them. The
		// email format check runs only here.
		if (!validateEmail(email)) {
			throw new IllegalArgumentException("Email is not valid");
		}
		if (!StringUtil.isValid(password)) {
			throw new IllegalArgumentException("Password is missing");
		}
		if (!StringUtil.isValid(companyName)) {
			throw new IllegalArgumentException("Company is missing");
		}
		if (!StringUtil.isValid(terms)) {
			throw new IllegalArgumentException("Terms & conditions is missing");
		}
		
		App app = App.getApp(request);
		UserDAO userDAO = new UserDAO();
		User user = userDAO.selectByEmail(email);
		// The hash is computed before the lookup because both the existing-user path and the
		// insert path use it.
		String md5Pwd = CodecUtil.md5Hex(password);
        String base64Pwd = CodecUtil.base64Encode(md5Pwd);
		if (user != null) {
			// Name and company are filled in only when both are empty on the stored row; otherwise
			// they stay as stored.
			if(user.getName() == null && user.getEnterprise() == null){
				userDAO.updateNameAndEnterpriseByUserId(userName, companyName, user.getUserId());
			}
			// an account without password takes one only from its signed-in owner
			User sessionUser = UpdatePersonnelDetailsServlet.getUserFromSession(request);
			// A password is set only when none is stored and the session user is the same account;
			// the row is then reloaded and signed in.
			if(user.getPassword() == null && sessionUser != null && sessionUser.getUserId() == user.getUserId()) {
				userDAO.updatePasswordByUserId(base64Pwd, user.getUserId());
				user = userDAO.selectByEmail(email);
				SignupInitManager.loginInit(user, request);
				return Boolean.TRUE;
			}
			// For the YCC app, a matching stored hash signs the user in, yet the call still ends
			// with the exception below, so doProcess replies with that message.
			if (App.YCC == app && base64Pwd.equals(user.getPassword())) {
				SignupInitManager.loginInit(user, request);
			}
			throw new IllegalArgumentException("Email Id is already registered");
		}
		
		final User addUser = new User();
		
		addUser.setName(userName);
		addUser.setEmail(email);
		addUser.setPassword(base64Pwd);
		addUser.setEnterprise(companyName);
		addUser.setUserType(UserType.BASIC);
		addUser.setFtUserType(UserType.BASIC);
		
		try {
			userDAO.insert(addUser);
		} catch (Exception ex) {
			// Any insert failure is reported as GENERIC_ERROR, and its cause is not logged here.
			throw new IllegalArgumentException(GENERIC_ERROR);
		}
		// The row is reloaded by email so loginInit gets the stored row rather than the addUser
		// object.
		user = userDAO.selectByEmail(email);
			SignupInitManager.loginInit(user, request);
		return Boolean.TRUE;
	}
	
	public static boolean validateEmail(String email) {
	    Pattern pattern = Pattern.compile(EMAIL_REGEX,Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(email);
	    return matcher.matches();
	}

	public static boolean passwordValidator(String password) {
		 try {
			// A compile failure is logged and reported as false instead of being thrown.
			Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
		    Matcher matcher = pattern.matcher(password);
		    return matcher.matches();	 
		 } catch (Exception e) {
			 s_logger.error("Failed to validate password pattern: " + ExceptionUtil.getDetails(e));
		 }
		 return Boolean.FALSE;
	}
}
