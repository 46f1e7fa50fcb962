/*
 * For each address returned by RTUtil.getTestEmailIds, the servlet finds the user, clears that
 * user's rows from reporting, billing, trial, community and academy tables, and then deletes the
 * user row itself. analyze drives the run. Every private helper opens its own JDBC connection,
 * runs one parameterised DELETE and turns any failure into an IllegalStateException. That
 * exception ends the loop and reaches analyze's catch, which returns the failure response. Nothing
 * here undoes deletions that already ran before a failure, so one request can leave earlier users
 * fully removed and the current user partly removed.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.RTUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Only analyze is overridden here; everything else is private static, so the helpers share no
 * state except the logger and the SQL strings.
 */
public class RTDeleteUserServlet extends RTBaseAPIServlet{

	/**
	 * One logger shared by analyze and every static delete helper.
	 */
	private static final Logger s_logger = LogManager.getLogger(RTDeleteUserServlet.class);

	public static final String SUCCESS_MSG = " has been deleted successfully.";
	/**
	 * Used as both message arguments of the error response whenever any lookup or delete throws.
	 */
	public static final String FAILED_MSG = "Failed to detele user.";
	/**
	 * Returned when no test user was deleted: the address list was empty or none of its addresses
	 * matched a user.
	 */
	public static final String DOESNOT_EXIST = "Sorry! User doesn't exist.";


	/**
	 * Of the parameters, only acceptType and xmlRootElement are used, and both are passed straight
	 * to the response builder; the path, file name, content, request, auth data, origin and units
	 * flag are ignored.
	 */
	@Override
	protected Object analyze(String filePath, String fileName, List<String> content, HttpServletRequest request, AuthData authData,
			String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
		// One response object is created up front, so all three return paths, including the catch,
		// can pass it to the builder.
		BaseJSONResponse baseResponse = new BaseJSONResponse();

		try {
			//Get the test email Ids
			List<String> emailsIds = RTUtil.getTestEmailIds();

			//Concatenate with user email Ids
			String emailIdMsg = null;

			// Counts only users that were found and fully deleted; skipped addresses do not add to
			// it.
			int count = 0;
			// Addresses are handled one at a time, in the order getTestEmailIds returns them, and
			// each finishes completely before the next starts.
			for (String emailId : emailsIds) {
				s_logger.info("Test Email Id - " + emailId);

				// A fresh DAO is built for each lookup; a null result means no user has this
				// address.
				User user = new UserDAO().selectByEmail(emailId); 

				if (user == null) {
					s_logger.error(emailId + " doesn't exist in DB.");
					// A missing user is logged and skipped, so one unknown address never fails the
					// whole request.
					continue;
				}

				// This id is the key for every child-table delete below; only the final user-row
				// delete uses the email instead.
				int userId = user.getUserId();

				// Each call below throws IllegalStateException if its DELETE fails, which skips
				// the remaining calls and every later address.
				deleteResetPassword(userId);
				deleteAPIAccessData(userId);
				deleteGCReportData(userId);
				deleteFTReportData(userId);
				deleteTrialData(userId);
				deleteGCThresholdData(userId);
				deleteGCPaymentTrailData(userId);
				deleteStripeEventTrailData(userId);
				deleteStripeSubscriptionStatusTrailData(userId);
				deleteGCBillData(userId);
				deleteUserTouchData(userId);

				//YC delete user data
				deleteYcAnswer(userId);
				// Community rows are removed next, in this order, each by the same user id.
				deleteYcComment(userId);
				deleteYcQuestion(userId);
				deleteYcReaction(userId);
				deleteYcUserProfile(userId);
				deleteYCReportData(userId);
				deleteYCAPPSettingHistoryData(userId);
				deleteUserORG(userId);

				//Delete User data from academy
				deleteACCourseTrackerData(userId);
				// Academy rows are removed after the community rows and before the user row, which
				// is deleted last.
				deleteACPaymentData(userId);
				deleteACUserCourseData(userId);
				deleteAcademyAnswerData(userId);
				deleteAcademyQuestionData(userId);
				deleteAcademyContentData(userId);
				
				//Finally delete the user 
				deleteUserData(user.getEmail());

				// Builds a comma-separated list of deleted addresses. For inputs x and y, it goes
				// from null to "x" to "x, y".
				emailIdMsg = (emailIdMsg == null) ? emailId : emailIdMsg + ", " + emailId;
				// Incremented only after deleteUserData returns, so a user whose deletion threw is
				// never counted.
				count = count + 1;
			}

			// Zero means nothing was deleted, so the "doesn't exist" text is returned with a FALSE
			// flag.
			if(count == 0) {
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, DOESNOT_EXIST, DOESNOT_EXIST, acceptType, 
						xmlRootElement, Boolean.FALSE);
			} else {
				// With x and y deleted, this gives "Congratulations! x, y has been deleted
				// successfully."
				String msg = "Congratulations! " + emailIdMsg + " has been deleted successfully.";
				// This path is the only one that passes Boolean.TRUE as the last argument; both
				// failure paths pass FALSE.
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, msg, acceptType, 
						xmlRootElement, Boolean.TRUE);
			}

		} catch (Exception e) {
			// Reached from a helper's IllegalStateException or from a failed lookup. Addresses
			// deleted earlier in the loop stay deleted, and the reply does not name them.
			s_logger.error("RemoveTestUserServlet:- Failed to delete data from APIAccessDAO, GCReportDAO, "
					+ "TrialDAO, UserDAO " + ExceptionUtil.getDetails(e));

			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType, 
					xmlRootElement, Boolean.FALSE);
		}
	}
	
	/**
	 * Unlike the other tables, this one is matched on last_updated_user, not user_id.
	 */
	private static String DELETE_APP_SETTING_HISTORY_DATA_BY_USER_ID_SQL = 
		"DELETE FROM ycc_app_settings_history WHERE last_updated_user = ?";
	
	/**
	 * Removes the settings-history rows whose last_updated_user equals the given id. Matching no
	 * rows is not an error, because execute's result is ignored.
	 */
	private static void deleteYCAPPSettingHistoryData (int userId) {
		
		// The connection and the statement are both closed by try-with-resources, on success and
		// on failure.
		try (	Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement (DELETE_APP_SETTING_HISTORY_DATA_BY_USER_ID_SQL);) {
			
			statement.setInt(1, userId);
			statement.execute();
			
		} catch (Exception e) {
			// The caught exception is neither logged nor attached as a cause, so only this message
			// reaches analyze's catch.
			s_logger.error("RemoveTestUserServlet:- Failed to delete ycc_app_settings_history data");
			throw new IllegalStateException("Sorry, couldn't delete the ycc_app_settings_history data");
		}
	}
	
	/**
	 * The single placeholder is bound to the user id with setInt(1, ...).
	 */
	private static String DELETE_ACADEMY_ANSWER_DATA_BY_USER_ID_SQL = "DELETE FROM ac_answer WHERE user_id = ?";

	/**
	 * Deletes the user's academy answers; it runs before the question and content deletes in
	 * analyze's sequence.
	 */
	private static void deleteAcademyAnswerData (int userId) {
		
		try (	Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement (DELETE_ACADEMY_ANSWER_DATA_BY_USER_ID_SQL);) {
			
			statement.setInt(1, userId);
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete ac_answer data");
			throw new IllegalStateException("Sorry, couldn't delete the ac_answer data");
		}
	}
	
	private static String DELETE_ACADEMY_QUESTION_DATA_BY_USER_ID_SQL = 
		"DELETE FROM ac_question WHERE user_id = ?";
	
	/**
	 * Deletes the user's academy questions; it runs after the answers are deleted.
	 */
	private static void deleteAcademyQuestionData (int userId) {
		
		try (	Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement (DELETE_ACADEMY_QUESTION_DATA_BY_USER_ID_SQL);) {
			
			statement.setInt(1, userId);
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete ac_question data");
			throw new IllegalStateException("Sorry, couldn't delete the ac_question data");
		}
	}
	
	private static String DELETE_ACADEMY_CONTENT_DATA_BY_USER_ID_SQL = 
		"DELETE FROM ac_content WHERE user_id = ?";
	
	/**
	 * Deletes the user's academy content rows; this is the last academy table cleared before the
	 * user row.
	 */
	private static void deleteAcademyContentData (int userId) {
		
		try (	Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement (DELETE_ACADEMY_CONTENT_DATA_BY_USER_ID_SQL);) {
			
			statement.setInt(1, userId);
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete ac_content data");
			throw new IllegalStateException("Sorry, couldn't delete the ac_content data");
		}
	}

	private static String DELETE_YC_REPORT_DATA_BY_USER_ID_SQL = "DELETE FROM yc_report WHERE user_id = ?";

	/**
	 * Deletes the user's yc_report rows; it runs after the profile delete and before the settings
	 * history.
	 */
	private static void deleteYCReportData (int userId) {
		
		try (	Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement (DELETE_YC_REPORT_DATA_BY_USER_ID_SQL);) {
			
			statement.setInt(1, userId);
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete yc_report data");
			throw new IllegalStateException("Sorry, couldn't delete the yc_report data");
		}
	}
	
	private static String DELETE_AC_COURSE_TRACKER_DATA_BY_USER_ID_SQL = 
		"DELETE FROM ac_course_tracker WHERE user_id = ?";
	
	/**
	 * Deletes ac_course_tracker rows; this is the first academy table cleared for each user.
	 */
	private static void deleteACCourseTrackerData (int userId) {
		
		try (	Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement (DELETE_AC_COURSE_TRACKER_DATA_BY_USER_ID_SQL);) {
			
			statement.setInt(1, userId);
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete ac_course_tracker data");
			throw new IllegalStateException("Sorry, couldn't delete the ac_course_tracker data");
		}
	}
	
	private static String DELETE_AC_PAYMENT_DATA_BY_USER_ID_SQL = 
		"DELETE FROM ac_payment WHERE user_id = ?";
	
	/**
	 * Deletes ac_payment rows for the user; any failure becomes an IllegalStateException.
	 */
	private static void deleteACPaymentData (int userId) {
		
		try (	Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement (DELETE_AC_PAYMENT_DATA_BY_USER_ID_SQL);) {
			
			statement.setInt(1, userId);
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete ac_payment data");
			throw new IllegalStateException("Sorry, couldn't delete the ac_payment data");
		}
	}
	
	private static String DELETE_AC_USER_COURSE_DATA_BY_USER_ID_SQL = 
		"DELETE FROM ac_user_course WHERE user_id = ?";
	
	/**
	 * Deletes ac_user_course rows, after the tracker and payment rows.
	 */
	private static void deleteACUserCourseData (int userId) {
		
		try (	Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement (DELETE_AC_USER_COURSE_DATA_BY_USER_ID_SQL);) {
			
			statement.setInt(1, userId);
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete ac_user_course data");
			throw new IllegalStateException("Sorry, couldn't delete the ac_user_course data");
		}
	}

	private static String DELETE_ALL_BY_USER_ID_YC_USER_PROFILE_SQL = "DELETE FROM yc_user_profile where user_id = ?";

	/**
	 * Deletes yc_user_profile rows. Unlike some helpers, its log includes the underlying
	 * exception's details.
	 */
	private static void deleteYcUserProfile(int userId) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_USER_PROFILE_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records: from yc user profile "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_user_profile");
		} 
	}

	private static String DELETE_ALL_BY_USER_ID_USER_ORG = "DELETE FROM user_org where user_id = ?";

	/**
	 * Deletes user_org rows; this is the last step of the community block before the academy
	 * tables.
	 */
	private static void deleteUserORG(int userId) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_USER_ORG);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			// The log and exception text do not name the user_org table, so this helper's failure
			// shows up as a "cloud" message.
			s_logger.error("RemoveTestUserServlet:- Failed to delete records from yc cloud "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete cloud");
		} 
	}

	private static String DELETE_ALL_BY_USER_ID_YC_REACTION_SQL = "DELETE FROM yc_reaction where user_id = ?";

	/**
	 * Deletes the user's yc_reaction rows, after answers, comments and questions.
	 */
	private static void deleteYcReaction(int userId) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_REACTION_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_reaction");
		} 
	}

	private static String DELETE_ALL_BY_USER_ID_YC_QUESTION_SQL = "DELETE FROM yc_question where user_id = ?";

	/**
	 * Deletes yc_question rows, after the user's answers and comments have been removed.
	 */
	private static void deleteYcQuestion(int userId) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_QUESTION_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records yc question: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_question");
		}
	}

	private static String DELETE_ALL_BY_USER_ID_YC_COMMENT_SQL = "DELETE FROM yc_comment where user_id = ?";

	/**
	 * Deletes yc_comment rows; it runs second in the community block.
	 */
	private static void deleteYcComment(int userId) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_COMMENT_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records yc delete comment: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_comment");
		}
	}

	private static String DELETE_ALL_BY_USER_ID_YC_ANSWER_SQL = "DELETE FROM yc_answer where user_id = ?";

	/**
	 * Deletes yc_answer rows; this is the first community table cleared for each user.
	 */
	private static void deleteYcAnswer(int userId) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_ANSWER_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete yc answer: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_answer");
		}
	}

	private static String DELETE_ALL_BY_USER_ID_API_ACCESS_SQL = "DELETE FROM api_access where user_id = ?";

	/**
	 * Deletes api_access rows; it runs second, right after reset_password.
	 */
	private static void deleteAPIAccessData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_API_ACCESS_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- deleting : " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete api_access");
		} 
	}

	private static String DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM gc_report where user_id = ?";

	/**
	 * Deletes gc_report rows by user id.
	 */
	private static void deleteGCReportData (int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete from gc report data " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete gc report data.");
		} 
	}

	private static String FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM ft_report where user_id = ?";

	/**
	 * Deletes ft_report rows, immediately after gc_report.
	 */
	private static void deleteFTReportData (int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete ft report data: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete ft report data.");
		} 
	}

	private static String DELETE_ALL_BY_USER_ID_TRIAL_SQL = "DELETE FROM trial where user_id = ?";

	/**
	 * Deletes trial rows for the user.
	 */
	private static void deleteTrialData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_TRIAL_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete trial data " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete trial");
		} 
	}

	private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL = "DELETE FROM gc_threshold WHERE user_id = ?";

	/**
	 * Deletes gc_threshold rows. Its catch logs no exception details and sets no cause.
	 */
	private static void deleteGCThresholdData(int userId) {

		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_BY_USER_ID_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete threshold data by user id");
			throw new IllegalStateException("Sorry, couldn't delete the threshold data by user id");
		}
	}

	private static String DELETE_PAYMENT_TRAIL_DATA_BY_USER_ID_SQL = "DELETE FROM payment_trail WHERE user_id = ?";
	/**
	 * Targets the payment_trail table.
	 */
	private static void deleteGCPaymentTrailData(int userId) {
		// Same pattern as the other helpers: a fresh connection, one bound id and one DELETE.
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_PAYMENT_TRAIL_DATA_BY_USER_ID_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete payment trial data");
			throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
		}
	}

	private static String DELETE_STRIPE_EVENT_TRAIL_DATA_BY_USER_ID_SQL = 
		"DELETE FROM stripe_events_trail WHERE user_id = ?";
	/**
	 * Deletes stripe_events_trail rows; the log and exception text spell the table differently
	 * from the SQL.
	 */
	private static void deleteStripeEventTrailData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_STRIPE_EVENT_TRAIL_DATA_BY_USER_ID_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete stripe_events_trial data");
			throw new IllegalStateException("Sorry, couldn't delete the stripe_events_trial data");
		}
	}

	private static String DELETE_SUBSCRIPTION_STATUS_TRAIL_DATA_BY_USER_ID_SQL = 
		"DELETE FROM stripe_subscription_status_trail WHERE user_id = ?";
	/**
	 * Deletes stripe_subscription_status_trail rows, right after the events trail.
	 */
	private static void deleteStripeSubscriptionStatusTrailData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(
						DELETE_SUBSCRIPTION_STATUS_TRAIL_DATA_BY_USER_ID_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete stripe_subscription_status_trial data");
			throw new IllegalStateException("Sorry, couldn't delete the stripe_subscription_status_trial data");
		}
	}

	private static String DELETE_BILL_DATA_BY_USER_ID_SQL = "DELETE FROM bill WHERE user_id = ?";
	/**
	 * Deletes bill rows. Its log and exception text are identical to deleteGCPaymentTrailData's,
	 * so logs alone cannot tell which of the two failed.
	 */
	private static void deleteGCBillData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_BILL_DATA_BY_USER_ID_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete payment trial data");
			throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
		}
	}

	/**
	 * This is the only statement keyed by email rather than user id.
	 */
	private static String DELETE_ALL_BY_EMAIL_ID_SQL = "DELETE FROM user where email = ?";

	/**
	 * Deletes the user row by address. analyze passes user.getEmail() from the earlier lookup, so
	 * it runs only for a user that was found.
	 */
	private static void deleteUserData(String emailId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_EMAIL_ID_SQL);) {

			// Bound with setString, because the key is the email string rather than the numeric
			// id.
			statement.setString(1, emailId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete user data");
		} 
	}

	private static String DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL = 
		"DELETE FROM user_touch WHERE user_id = ?";
	/**
	 * Deletes user_touch rows; this is the last billing-side table cleared before the community
	 * block.
	 */
	private static void deleteUserTouchData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete data from user_touch table:" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the user_touch data");
		}
	}
	
	/**
	 * This is the first table cleared for each user in analyze's sequence.
	 */
	private static String DELETE_ALL_BY_USER_ID_RESET_PASSWORD = "DELETE FROM reset_password WHERE user_id = ?";
	
	/**
	 * Deletes reset_password rows; on failure the rest of that user's deletes never start.
	 */
	private static void deleteResetPassword (int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_RESET_PASSWORD);) {

			statement.setInt(1, userId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records from reset_password: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete reset_password");
		} 
	}

}
