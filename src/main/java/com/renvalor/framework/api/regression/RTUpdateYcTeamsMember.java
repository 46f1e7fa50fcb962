/*
 * Marks a fixed test user's organisation invitation as ACCEPTED and returns that user's id with
 * the update's result as JSON. The user is looked up by email and rejected unless the stored email
 * matches ignoring case. On dashboard or receiver instances the organisation is resolved from the
 * apiKey request parameter, and the update is scoped by both user id and org id. Everywhere else
 * it is scoped by user id alone. Every outcome, success included, is built by
 * buildBaseErrorResponse, with the final Boolean flag telling success from failure.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RTUpdateYcTeamsMember extends RTBaseAPIServlet {
	private static final Logger s_logger = LogManager.getLogger(RTUpdateYcTeamsMember.class);

	public static final String SUCCESS_MSG = "Successfully Updated userId and resetKey.";
	public static final String FAILED_MSG = "Failed to Updated userId and resetKey.";

	@Override
	protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request,
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement,boolean isNormalizedUnits) throws Exception {
		BaseJSONResponse baseResponse = new BaseJSONResponse();
		try {

			String emailId = "testuser@mail.example";
			s_logger.info("Support Email Id - " + emailId);
			UserDAO userDAO = UserDAOFactory.getUserDAO();
			User user = userDAO.selectByEmail(emailId);

			// Rejects a null result and also a user whose stored email differs from the requested
			// one other than in letter case.
			if (user == null || !emailId.equalsIgnoreCase(user.getEmail())) {
				s_logger.error("User doesn't exist in DB.");
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, "Sorry! User doesn't exist.",
						"Sorry! User doesn't exist.", acceptType, xmlRootElement, Boolean.FALSE);
			}
			
			UserOrgDAO userOrgDAO = UserOrgDAOFactory.getUserOrgDAO();
			int userId = user.getUserId();

			JSONObject jsonObj = new JSONObject();
			s_logger.info("User id  :" + userId);
			// Only these two instance kinds resolve an organisation; any other instance skips the
			// API key entirely.
			if(CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
				String apikey = getAPIKey(request);
				s_logger.info("apikey for the regression received");
				String key = CloudUtil.extractKey(apikey);
				Org org = userOrgDAO.selectJoinedDataByAPIKey(key);

				// If the API key matches no organisation, the failure here is caught below and
				// reported as FAILED_MSG.
				int orgId = org.getOrgId();
				jsonObj.put("userId", user.getUserId());
				// resetKey carries whatever the invitation update returns, placed next to the user
				// id, for example {"userId":42,"resetKey":...}.
				jsonObj.put("resetKey", userOrgDAO.updateInvitationStatusByUserIdOrgId("ACCEPTED", userId, orgId));
				
			}else {
			jsonObj.put("userId", user.getUserId());
			jsonObj.put("resetKey", userOrgDAO.updateInvitationStatusByUserId("ACCEPTED", userId));
			}
			String msg = "Congratulations! " + SUCCESS_MSG;
			// Boolean.TRUE marks this as the success response; the JSON text becomes its detail
			// field.
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, jsonObj.toString(), acceptType,
					xmlRootElement, Boolean.TRUE);

		} catch (Exception e) {
			// Any exception from the DAO lookups or updates ends here and yields the generic
			// failure response, not an exception to the caller.
			s_logger.error("FetchTestUserIdServlet:- Failed to fetch user ID " + ExceptionUtil.getDetails(e));
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG,
					FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
		}
	}
	
	public static String getAPIKey(HttpServletRequest request) {
		// Servlet getParameter returns null when no apiKey query or form parameter was sent.
		return request.getParameter("apiKey");
	}

}
