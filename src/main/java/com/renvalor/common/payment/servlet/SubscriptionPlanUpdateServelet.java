/*
 * Moves a logged-in user's paid subscription to the pro plan and returns the outcome as JSON.
 * doGet and doPost both hand off to doProcess. It sets the Stripe key, reads the session user,
 * parses and checks the JSON body, and resolves the app and the user's current type. For premium
 * users it records a requested activity, calls the upgrade, then records the completed activity
 * and adjusts cloud limits. Every outcome inside doProcess's try is written as one Response by its
 * finally block, and the helper steps log their own failures instead of changing that Response.
 */
package com.renvalor.common.payment.servlet;

import com.google.gson.Gson;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.renvalor.common.dao.PaymentTrailDAO;
import com.renvalor.common.dao.StripeSubscriptionStatusTrailDAO;
import com.renvalor.common.entity.SubscriptionType;
import com.renvalor.common.payment.util.SubscriptionUtil;
import com.renvalor.dao.UserDAO;
import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HTTPRequestReader;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SubscriptionPlanUpdateServelet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(SubscriptionPlanUpdateServelet.class);
	
	public static final String FAILED_UPGRADE = "Sorry! Failed to upgrade your subscription plan. Please try again later.";
		
	public static final String FAILED_DOWNGRADE = "Sorry! Failed to downgrade your subscription plan. Please try again later.";
	
	public static final String SUBSCRIPTION_NOT_FOUND = "Sorry! We couldn't find your subscription. Please try again later.";

	public static final String UPGRADED_SUCCESSFULLY = "Congratulations! Your subscription has been upgraded successfully.";
	
	public static final String DOWNGRADED_SUCCESSFULLY = "Congratulations! Your subscription has been downgraded successfully.";
	
	/**
	 * doProcess handles errors from its own try, so anything caught here comes from getting the
	 * output stream or from the final JSON write, and is only logged.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		try {
			doProcess(request, response);
		} catch (Exception exception) {
			s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(exception));
		}
	}

	/**
	 * POST takes exactly the same path as GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

		try {
			doProcess(request, response);
		} catch (Exception exception) {
			s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(exception));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, StripeException {

		// Starts with no status or message; every branch below sets both before the finally block
		// serialises it.
		Response res = new Response();
		// Fetched before the try so the finally block can always write to it.
		ServletOutputStream output = response.getOutputStream();
		response.setContentType("application/json");
		Gson gson = new Gson();
		User user = new User();
		App app = null;
		
		try {
			// Loaded from the payment properties on each request and stored in Stripe's static
			// key, which every thread shares.
			Stripe.apiKey =  FileUtil.loadPaymentProperties().getProperty("SECRET_KEY");
			
			// Passing TRUE creates a session when none exists, so a missing login shows up as a
			// null user attribute rather than a null session.
			HttpSession session = request.getSession(Boolean.TRUE);
			
			user = (User) session.getAttribute("user");
			
			if (user == null) {
				throw new IllegalStateException("Sorry! It looks like your session is expired. Please login and try again.");
			}
			
			// Gson returns null for an empty body, which the next check turns into an
			// invalid-request message.
			SubscriptionServlet.SubscriptionRequest subReq = new Gson().fromJson(HTTPRequestReader.readRequestBody(request), SubscriptionServlet.SubscriptionRequest.class);
			
			if (subReq == null) {
				throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
			
			if (!StringUtil.isValid(subReq.getApp()) || !SecurityUtil.isSecureInput(subReq.getApp())) {
				throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
			
			if (!StringUtil.isValid(subReq.getPlan()) || !SecurityUtil.isSecureInput(subReq.getPlan())) {
				throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
			
			// A null result means the requested app maps to no known App value.
			app = SubscriptionUtil.getAppType(subReq);
			
			if (app == null) {
				s_logger.error("App is not valid in request - " + app);
				throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
			
			UserType currentUserType = SubscriptionUtil.getUserTypeByApp(app, user);
						
			// A null user type would make this enum switch throw NullPointerException, which falls
			// to the generic catch.
			switch (currentUserType) {
			
				// The requested activity is recorded before the upgrade call, so it stays in the
				// trail even if that call throws; then the generic catch reports failure and no
				// post records are written.
				case PREMIUM : 
				case PREMIUM_PP : 
					preUpgradeDowngrade(user, app, SubscriptionType.PRO, ActivityType.PLAN_UPGRADE_REQUESTED);
					SubscriptionUtil.upgradeSubscription(app, user, request);
					res.setMessage(UPGRADED_SUCCESSFULLY);
					postUpgradeDowngrade(user, app, SubscriptionType.PRO, ActivityType.PLAN_UPGRADED, UserType.PREMIUM, UserType.PREMIUM);
					// Set only after the post step, whose own catch keeps it from throwing.
					res.setStatus(Boolean.TRUE);				
					break;
				default :
					s_logger.error("Logged in user's userType is not valid");
					throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
								
		} catch (IllegalStateException ise) {
			s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(ise));
			res.setStatus(Boolean.FALSE);
			res.setMessage(ise.getMessage());
			return;
			
		} catch (Exception exception) {
			s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(exception));
			res.setStatus(Boolean.FALSE);
			res.setMessage("Sorry, Failed to handle your request");
			return;
			
		} finally {
			output.print(gson.toJson(res));
			output.flush();
		}
	}
	
	/**
	 * Writes one payment trail row; a failure is only logged, so the upgrade still goes ahead.
	 */
	private void preUpgradeDowngrade(User user, App app, SubscriptionType subType, ActivityType activity) {

		try {// insert activity into payment trail table
			new PaymentTrailDAO().insert(user.getUserId(), user.getEmail(), activity, app.toString(), subType.toString());
			s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with activity - " + activity);

		} catch (Exception exception) {
			s_logger.error("Failed to perform pre upgrade downgrade activities - " + ExceptionUtil.getDetails(exception));
		}
	}

	/**
	 * Runs four steps in order: payment trail row, status trail row, paid-user count update, cloud
	 * limit update. The first failure skips the rest but is only logged.
	 */
	private void postUpgradeDowngrade(User user, App app, SubscriptionType subType, ActivityType activity, UserType prevUserType, UserType currentUserType) {

		try {// insert activity into payment trail table
			new PaymentTrailDAO().insert(user.getUserId(), user.getEmail(), activity, app.toString(), subType.toString());
			s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with activity - " + activity);
			
			new StripeSubscriptionStatusTrailDAO().insert(user.getUserId(), app.toString(), prevUserType.toString(), currentUserType.toString());
			
			// update the count based on the subscription status
			SubscriptionWebhookNotificationServlet.updateCountForPaidUser(app.toString(), user);

			// Read from the session User object: GC_EASY uses the gc limit, every other app the ft
			// limit.
			int uploadMaxLimit = App.GC_EASY.equals(app) ? user.getGcCloudLimit() : user.getFtCloudLimit();
						
			// Example: a stored limit of 50 skips the database write, while 20 makes it rewrite
			// the limit.
			if (uploadMaxLimit != 50) {
				updateLimitCountForPaidUser(app.toString(), user, currentUserType, prevUserType);
			}

		} catch (Exception exception) {
			s_logger.error("Failed to perform pre upgrade downgrade activities - " + ExceptionUtil.getDetails(exception));
		}
	}
	
	/**
	 * Update cloud limit count for paid user
	 * 
	 * @param productName
	 * @param user
	 * @param userType
	 * @param prevUserType
	 */
	public static void updateLimitCountForPaidUser(String productName, User user, UserType userType, UserType prevUserType) {
		try {
			UserDAO userDAO = new UserDAO();
			// Both branches give 50, so the written limit is 50 for any user type.
			int uploadLimit = (userType == UserType.PREMIUM) ? 50 : 50;

			// The product name is matched case-insensitively against GC_EASY; any other name
			// updates the ft limit.
			if (App.GC_EASY.toString().equalsIgnoreCase(productName)) {
				userDAO.updateGcUserLimitByUserId(uploadLimit, user.getUserId());
			} else {
				userDAO.updateFtUserLimitByUserId(uploadLimit, user.getUserId());
			}

		} catch (Exception exception) {
			// Failures are only logged, so callers carry on as if the update succeeded.
			s_logger.error("Failed to update cloud limit count for paid user: " + ExceptionUtil.getDetails(exception));
		}
	}
}
