/*
 * Runs plan upgrades, monthly upload limits, API-key lookup and the regression-test servlets
 * against MariaDB through mock requests. Upgrades go through StripeStandIn: useStripe registers
 * the user's subscription on it and points the payment properties file at its port. Its charge
 * method decides whether the upgrade is paid. tearDown stops it and restores the Stripe library's
 * live API base. Other tests seed tables with execute and read results back with column. Unique
 * email and API key values from System.nanoTime keep rows from colliding in the shared database.
 */
package com.renvalor.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.payment.servlet.SubscriptionPlanUpdateServelet;
import com.renvalor.common.payment.util.SubscriptionUtil;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.api.regression.RTDeleteUserServlet;
import com.renvalor.framework.api.regression.RTUpdateYcTeamsMember;
import com.renvalor.framework.api.regression.RTUpdateYcTeamsMemberYCCloud;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.license.UserLimitPE;
import com.renvalor.test.TestDatabases;
import com.renvalor.util.APIKeyBuilder;
import com.renvalor.util.App;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.FileUtil;
import com.renvalor.util.TContext;
import com.stripe.Stripe;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServlet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.StripeStandIn;

/**
 * Plan upgrade (through the Stripe stand-in), upload limits, the API key and the regression-test
 * servlets, on the main database (MariaDB).
 */
class PlansTest {

	/**
	 * The fixed email the regression servlets act on, which is why that test deletes its row
	 * first.
	 */
	private static final String TEST_USER = "testuser@mail.example";
	private static final String NOT_VALID = "Sorry! It looks like your request is not valid. Please try again.";

	private final String email = "user" + System.nanoTime() + "@mail.test";
	private final String apiKey = "key-" + System.nanoTime();
	/**
	 * Set only by useStripe; tearDown stops it and restores the API base only when it was set.
	 */
	private StripeStandIn stripe;

	@BeforeEach
	void setUp() throws Exception {
		TestDatabases.reset();
		TestDatabases.useMariaDB();
	}

	@AfterEach
	void tearDown() throws Exception {
		if (stripe != null) {
			stripe.stop();
			// overrideApiBase changes a static setting of the Stripe library, so it must be put
			// back, or later code would keep calling the closed local port.
			Stripe.overrideApiBase(Stripe.LIVE_API_BASE);
		}
		// Removing the payment file keeps later tests from reaching a server that is already
		// stopped.
		Files.deleteIfExists(TestDatabases.UPLOAD_DIR.resolve(FileUtil.PAYMENT_PROPERTIES));
		TContext.clear();
		TestDatabases.reset();
	}

	@Test
	void upgradeStaysUnpaidAndOnlyPaidPlansMayAskForIt() throws Exception {
		User user = insertUser(email, UserType.PREMIUM);
		useStripe(new StripeStandIn(0));
		// With StripeStandIn(0) as it is, the charge does not succeed: the answer is
		// FAILED_UPGRADE, payment_trail records only the request, and the cloud limit stays 0.
		JSONObject answer = upgrade(user);
		assertFalse(answer.getBoolean("status"));
		assertEquals(SubscriptionPlanUpdateServelet.FAILED_UPGRADE, answer.getString("message"));
		assertEquals(List.of("PLAN_UPGRADE_REQUESTED"), column("SELECT activity FROM payment_trail WHERE user_id = ?", user.getUserId()));
		assertEquals(0, new UserDAO().select(user.getUserId()).getGcCloudLimit());

		// A BASIC user in the session may not request the upgrade at all and gets the generic
		// invalid-request message.
		user.setUserType(UserType.BASIC);
		assertEquals(NOT_VALID, upgrade(user).getString("message"));
	}

	@Test
	void paidUpgradeRaisesTheLimitAndRestartsTheCount() throws Exception {
		User user = insertUser(email, UserType.PREMIUM);
		// Ten uploads are already counted this month, so the reset to 0 after the upgrade is
		// visible.
		execute("INSERT INTO report_upload_tracker (user_id, gc_web_upload_count, gc_web_last_updated) VALUES (?, 10, NOW())", user.getUserId());
		// Overriding charge to return true makes the payment succeed.
		useStripe(new StripeStandIn(0) {
			@Override
			protected boolean charge(String customer) {
				return true;
			}
		});
		JSONObject answer = upgrade(user);
		assertTrue(answer.getBoolean("status"));
		assertEquals(SubscriptionPlanUpdateServelet.UPGRADED_SUCCESSFULLY, answer.getString("message"));
		int userId = user.getUserId();
		assertEquals(List.of("PLAN_UPGRADE_REQUESTED", "PLAN_UPGRADED"), column("SELECT activity FROM payment_trail WHERE user_id = ? ORDER BY payment_trail_id", userId));
		// CONCAT_WS joins product, previous type and current type with spaces into one column; the
		// user type reads PREMIUM on both sides.
		assertEquals(List.of("GC_EASY PREMIUM PREMIUM"), column("SELECT CONCAT_WS(' ', product, prev_user_type, current_user_type) FROM stripe_subscription_status_trail WHERE user_id = ?", userId));
		// The paid upgrade raises the cloud upload limit from 0 to 50.
		assertEquals(50, new UserDAO().select(userId).getGcCloudLimit());
		assertEquals(List.of("0"), column("SELECT gc_web_upload_count FROM report_upload_tracker WHERE user_id = ?", userId));
	}

	@Test
	void freeUsersTwentySixthUploadOfTheMonthIsRefused() throws Exception {
		User user = insertUser(email, UserType.BASIC);
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute(TContext.USER, user);
		// With 24 uploads counted this month, this call is the 25th and is still accepted; at 25
		// the next call would be the 26th and is refused.
		execute("INSERT INTO report_upload_tracker (user_id, gc_web_upload_count, gc_web_last_updated) VALUES (?, 24, NOW())", user.getUserId());
		assertTrue(UserLimitPE.accept(request, App.GC_EASY, ReportType.WEB, true));

		execute("UPDATE report_upload_tracker SET gc_web_upload_count = 25 WHERE user_id = ?", user.getUserId());
		IllegalAccessException refused = assertThrows(IllegalAccessException.class, () -> UserLimitPE.accept(request, App.GC_EASY, ReportType.WEB, true));
		// The expected message is BASIC_LIMIT_MSG with its PRICE_URL placeholder replaced by the
		// pricing page.
		assertEquals(UserLimitPE.BASIC_LIMIT_MSG.replace(UserLimitPE.PRICE_URL, App.PRICING_PAGE), refused.getMessage());

		// last month's uploads do not count
		execute("UPDATE report_upload_tracker SET gc_web_last_updated = NOW() - INTERVAL 1 MONTH WHERE user_id = ?", user.getUserId());
		// Moving the last update a month back makes the stored 25 belong to an earlier month, so
		// the upload is accepted again.
		assertTrue(UserLimitPE.accept(request, App.GC_EASY, ReportType.WEB, true));
	}

	@Test
	void apiKeyOfTheSessionUserAndNoneFromTheLicence() throws Exception {
		User user = insertUser(email, UserType.BASIC);
		new APIAccessDAO().insert(user.getUserId(), apiKey, 100, 24, "127.0.0.1");
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute(TContext.USER, user);
		// With the edition property set, the key is looked up for the session user.
		assertEquals(apiKey, APIKeyBuilder.getUserNoKey(request));

		// Without APP_OFFERING, the lookup returns an empty string instead of the user's key.
		System.clearProperty(AppOfferingEnum.APP_OFFERING);
		assertEquals("", APIKeyBuilder.getUserNoKey(request));
	}

	@Test
	void regressionServletsAcceptInvitationsThenDeleteTheTestUser() throws Exception {
		// TEST_USER is fixed, so a row left by an earlier run is removed before the user is
		// inserted again.
		execute("DELETE FROM user WHERE email = ?", TEST_USER);
		User owner = insertUser(email, UserType.BASIC);
		UserOrgDAO userOrgDAO = new UserOrgDAO();
		// Two orgs with the same admin give the test user two invitations, so the effect of each
		// servlet shows in the list.
		int orgId = userOrgDAO.insertOrgWithAdmin("Acme", owner.getUserId());
		int otherOrgId = userOrgDAO.insertOrgWithAdmin("Other", owner.getUserId());
		new APIAccessDAO().insert(owner.getUserId(), apiKey, 100, 24, "127.0.0.1");
		int testerId = insertUser(TEST_USER, UserType.BASIC).getUserId();
		execute("INSERT INTO user_org (user_id, org_id, invitation_status) VALUES (?, ?, 'INVITED')", testerId, orgId);
		execute("INSERT INTO user_org (user_id, org_id, invitation_status) VALUES (?, ?, 'INVITED')", testerId, otherOrgId);
		String invitations = "SELECT invitation_status FROM user_org WHERE user_id = ? ORDER BY user_org_id";

		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/rt");
		// The apiKey value joins a prefix and the owner's key with '@'; with it the servlet
		// accepts only the invitation to the first org, and its details report resetKey 1.
		request.addParameter("apiKey", "acme@" + apiKey);
		JSONObject answer = new JSONObject(call(new RTUpdateYcTeamsMemberYCCloud(), request).getContentAsString());
		assertTrue(answer.getBoolean("status"));
		assertEquals(1, new JSONObject(answer.getString("details")).getInt("resetKey"));
		assertEquals(List.of("ACCEPTED", "INVITED"), column(invitations, testerId));
		// This servlet takes no parameters and accepts the remaining invitation of the test user.
		call(new RTUpdateYcTeamsMember(), new MockHttpServletRequest("POST", "/rt"));
		assertEquals(List.of("ACCEPTED", "ACCEPTED"), column(invitations, testerId));

		// A report row for the test user checks that deletion also removes the user's reports.
		execute("INSERT INTO gc_report (user_id) VALUES (?)", testerId);
		request = new MockHttpServletRequest("POST", "/rt");
		// accept=xml makes the delete servlet answer in XML instead of JSON.
		request.addParameter("accept", "xml");
		String xml = call(new RTDeleteUserServlet(), request).getContentAsString();
		assertTrue(xml.startsWith("<response>") && xml.contains("<status>true</status>") && xml.contains(TEST_USER + " has been deleted successfully."), xml);
		assertNull(new UserDAO().selectByEmail(TEST_USER));
		// The UNION ALL over both tables must be empty, meaning no membership or report row is
		// left for the deleted user.
		assertEquals(List.of(), column("SELECT user_id FROM user_org WHERE user_id = ? UNION ALL SELECT user_id FROM gc_report WHERE user_id = ?", testerId, testerId));
	}

	/** The user's GC_EASY subscription in the stand-in, and payment.xml pointing at it. */
	private void useStripe(StripeStandIn standIn) throws Exception {
		// Kept in the field so tearDown can stop it and restore the API base.
		stripe = standIn;
		stripe.addSubscription(email, "GC_EASY", "price_basic_pro");
		Properties settings = new Properties();
		settings.setProperty("SECRET_KEY", "sk_test_standin");
		// API_BASE directs the app's payment calls to the local port of the given server.
		settings.setProperty(SubscriptionUtil.API_BASE, "http://127.0.0.1:" + stripe.port());
		// The key is the app name followed by the PRO_PRICE_ID suffix.
		settings.setProperty("GC_EASY" + SubscriptionUtil.PRO_PRICE_ID, "price_pro");
		try (OutputStream out = Files.newOutputStream(TestDatabases.UPLOAD_DIR.resolve(FileUtil.PAYMENT_PROPERTIES))) {
			settings.storeToXML(out, null);
		}
	}

	private static JSONObject upgrade(User user) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/subscription-plan-update");
		request.getSession().setAttribute(TContext.USER, user);
		// The body asks for the PRO plan of the app, named in lowercase.
		request.setContent("{\"app\":\"gc_easy\",\"plan\":\"PRO\"}".getBytes(StandardCharsets.UTF_8));
		return new JSONObject(call(new SubscriptionPlanUpdateServelet(), request).getContentAsString());
	}

	private static MockHttpServletResponse call(HttpServlet servlet, MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	/**
	 * No password or enterprise is set; the row is read back to get its database id.
	 */
	private static User insertUser(String email, UserType userType) {
		User user = new User();
		user.setName("Ann");
		user.setEmail(email);
		user.setUserType(userType);
		new UserDAO().insert(user);
		return new UserDAO().selectByEmail(email);
	}

	private static void execute(String sql, Object... params) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			// Parameters bind in order from index 1, as JDBC counts them; execute serves INSERT,
			// UPDATE and DELETE statements.
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			statement.executeUpdate();
		}
	}

	/**
	 * Reads column 1 of every row as a string, so numbers compare as text, e.g. a count of 0 gives
	 * "0", and an empty result gives an empty list.
	 */
	private static List<String> column(String sql, Object... params) throws Exception {
		List<String> values = new ArrayList<>();
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					values.add(resultSet.getString(1));
				}
			}
		}
		return values;
	}
}
