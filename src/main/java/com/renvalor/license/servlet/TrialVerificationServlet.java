/*
 * Handles the email-verification link: GET and POST both run doProcess, which base64-decodes and
 * decrypts the id parameter into a user id and loads that user. If the user is not yet verified
 * and a tId parameter is present, the trial is loaded, the user is marked verified and logged in.
 * Outside test mode it then notifies sales, creates a ticket and starts two background threads
 * that post customer and lead data. The lp and tId parameters choose the landing page that the
 * request is finally forwarded to.
 */
package com.renvalor.license.servlet;

import com.renvalor.academy.entity.VerificationLandingPage;
import com.renvalor.common.api.CSAppAsynchInvoker;
import com.renvalor.common.api.ZohoCRMConnector;
import com.renvalor.common.entity.TouchType;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.license.dao.TrialDAO;
import com.renvalor.license.entity.TrialData;
import com.renvalor.util.AESUtil;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupInitManager;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class TrialVerificationServlet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(TrialVerificationServlet.class);

	/**
	 * Any exception from doProcess is only logged, and the method returns normally to the
	 * container.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    	try {
    		doProcess(request, response);
    	} catch (Exception e) {
    		s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
    	}
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    	try {
    		doProcess(request, response);
    	} catch (Exception e) {
    		s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
    	}
    }
    
    /**
     * Key given to AESUtil.decrypt for both the id and the tId parameters, so both must have been
     * encrypted with it and then base64-encoded.
     */
    private static final String AES_KEY = "AES_KEY_PLACEHOLDER";
    
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	
    	// Declared outside the try so that the finally block can still build the redirect from
    	// them.
    	String tIdParam = null;
    	String lpParam = null;
    	try {
    		
    		String idParam = request.getParameter("id");
    		tIdParam = request.getParameter("tId");
    		lpParam = request.getParameter("lp");
    		App app = App.getApp(request);
    		s_logger.info("TrialVerificationServlet invoked with userId - " + idParam);
    		// A missing or invalid id forwards to the app's error page with a message and returns
    		// before any lookup.
    		if (!StringUtil.isValid(idParam)) {
    			s_logger.error("User id is not valid - " + idParam);
    			UserErrorUtil.setErrorMsgInRequest("Sorry! Failed to verify your account.", request);
    			request.getRequestDispatcher(app.errorPage()).forward(request, response);
    			return;
    		}
    		
			// Base64 decoding, decryption and Integer.valueOf run in that order; bad encoding or
			// non-numeric plaintext throws and lands in the catch below.
			int userId = Integer.valueOf(AESUtil.decrypt(CodecUtil.base64Decode(idParam), AES_KEY));
			s_logger.info("Decrypted userId - " + userId);
			UserDAO userDao = new UserDAO();
			User user = userDao.select(userId);
			if (user == null) {
				s_logger.info("User is not valid - " + user);
    			UserErrorUtil.setErrorMsgInRequest("Sorry! Failed to verify your account.", request);
    			request.getRequestDispatcher(app.errorPage()).forward(request, response);
    			return;
			}
			
			// Already verified users skip all trial and notification work and go to the page
			// chosen by lp and tId.
			if (user.isVerified()) {
				s_logger.info("User is already verified his emailId - " + user.getEmail());
				request.getRequestDispatcher(getRedirectTo(lpParam, tIdParam)).forward(request, response);
				return;
			}
			
			int trialId = 0;
			TrialData trial = null;
			// Verification and login happen only on this branch, so a request without tId leaves
			// the user's verified flag unchanged.
			if (StringUtil.isValid(tIdParam)) {
				trialId = Integer.valueOf(AESUtil.decrypt(CodecUtil.base64Decode(tIdParam), AES_KEY));
				s_logger.info("Decrypted trialId - " + trialId);
				TrialDAO trialDAO = new TrialDAO();
				trial = trialDAO.select(trialId);

				// In test mode the sales notification and ticket are skipped, but postVerification
				// below still runs.
				if (!TContext.isTest()) {
					String apiKey = trial.getApiKey();
					s_logger.info("This user verified email through Trial registration. "
							+ "So autometic we are redirecting user to Trial instruction page - " + user.getEmail());
					
					s_logger.info("Sending email to sales team for user - " + user.getEmail());

					TrialServlet.salesTeamNotifier(user.getEmail(), app, user.getName(), user.getPhoneNum(), trial.getCountry(), user.getEnterprise());

					s_logger.info("Created JIRA ticket for user - " + user.getEmail());
					
					TrialServlet.createTicket(user.getName(), user.getEmail(), user.getEnterprise(), app, trial.getCountry(), 
											  user.getPhoneNum(), LocalDate.now(), request, apiKey);
					
				}
				postVerification(user, request);
				
				
				// Formats the current time with a 24-hour clock for the request_date field.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = new Date();
				//CS API Integration
				if (!TContext.isTest()) {
					JSONObject csRequest = new JSONObject();
					csRequest.put("cutomer_name", user.getName());
					csRequest.put("customer_email", user.getEmail());
					csRequest.put("product_type", app.toString());
					csRequest.put("category_type", TouchType.TRIAL.toString());
					csRequest.put("identificationId", "IDENTIFICATION_ID_PLACEHOLDER");
					csRequest.put("request_date", formatter.format(date));
					
					// The customer-service call runs on its own thread, so this request does not
					// wait for it and exceptions thrown there do not reach this method.
					Thread thread = new Thread(new CSAppAsynchInvoker(csRequest.toString()));
					thread.start();
				}
				
				if (!TContext.isTest()) {
					String jsonLeadData = TrialServlet.createLeadJson(user.getName(), user.getEmail(), user.getPhoneNum(), 
																	  trial.getCountry(), user.getEnterprise(), app);
					
					// Lead data built from the user and the trial's country goes to the CRM
					// connector on a separate thread, also not awaited.
					Thread thread = new Thread(new ZohoCRMConnector(jsonLeadData));
					thread.start();
				}
			}
    	} catch (Exception e) {
    		// This return does not skip the finally block, so the redirect below still runs after
    		// an exception.
    		s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
    		return;
    	} finally {

    		if (!TContext.isTest()) {
    			String redirectUrl = getRedirectTo(lpParam, tIdParam);
        		request.getRequestDispatcher(redirectUrl).forward(request, response);
    		}
    	}
    }
    
    /**
     * Resolves lp leniently to a landing page and substitutes the raw, still-encrypted tId for any
     * {trialId} placeholder; for example, a url containing {trialId} with tId abc gets abc in its
     * place. An unknown lp, or a placeholder with a null tId (replace then throws), falls back to
     * the GC_DASHBOARD url.
     */
    private static String getRedirectTo(String lpParam, String trialId) {
    	
    	try {
    		VerificationLandingPage lp = VerificationLandingPage.lineantValueOf(lpParam);
    		if (lp != null) {
    			String url = lp.getUrl();
    			if (!url.contains("{trialId}"))
    				return url;
    			
    			return url.replace("{trialId}", trialId);
    		}
    	} catch (Exception e) {
    		s_logger.error("Failed to get redirect url - " + ExceptionUtil.getDetails(e));
    	}
    	
    	return VerificationLandingPage.GC_DASHBOARD.getUrl();
    }

    /**
     * Sets the verified flag, then reloads the user so that loginInit gets the stored state rather
     * than the object passed in; any failure is logged and swallowed, so callers cannot tell
     * whether it succeeded.
     */
    public static void postVerification(User user, HttpServletRequest request) {
        try {
            UserDAO userDao = new UserDAO();
            userDao.updateIsVerifiedByUserId(Boolean.TRUE, user.getUserId());

            user = userDao.select(user.getUserId());
            SignupInitManager.loginInit(user, request);
        } catch (Exception e) {
            s_logger.error("Failed to do post verification operation - " + ExceptionUtil.getDetails(e));
        }
    }
}
