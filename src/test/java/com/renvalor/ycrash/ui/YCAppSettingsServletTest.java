/*
 * Posts app settings to YCAppSettingsServlet for a session that holds a user and an org, then
 * checks the MariaDB rows, the history rows and the settings cached in the session. A second post
 * replaces the first one's settings, a session without user or org is refused, and a headline too
 * long for its column leaves the saved settings in the session.
 */
package com.renvalor.ycrash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.test.TestDatabases;
import com.renvalor.yccloud.entity.YCAppsettings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The app settings of the session's org, saved with a history of who saved what.
 */
class YCAppSettingsServletTest {

	/**
	 * A fixed org id, so the rows from earlier runs are deleted first.
	 */
	private static final int ORG_ID = 9102;

	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
	}

	@Test
	void savesTheOrgsSettingsAndTheirHistory() throws Exception {
		TestDatabases.useMariaDB();
		// History rows are deleted before the settings row for the same org.
		execute("DELETE FROM yc_app_settings_history WHERE org_id = " + ORG_ID, "DELETE FROM yc_app_settings WHERE org_id = " + ORG_ID);
		MockHttpSession session = new MockHttpSession();
		User user = new User();
		// User id 7 is what the first history row records as the saver.
		user.setUserId(7);
		session.setAttribute("user", user);
		Org org = new Org();
		org.setOrgId(ORG_ID);
		session.setAttribute("org", org);

		JSONObject first = post(session, "maskStatus", "true", "maskText", "50%", "deleteAdmin", "true");
		assertTrue(first.getBoolean("status"));
		assertTrue(first.getString("results").contains("50%"));
		assertTrue(post(session, "headlineStatus", "true", "headlineText", "Freeze", "deleteMember", "true").getBoolean("status"));

		try (Connection cxn = JDBCConnector.getConnection(); Statement statement = cxn.createStatement()) {
			ResultSet settings = statement.executeQuery("SELECT * FROM yc_app_settings WHERE org_id = " + ORG_ID);
			assertTrue(settings.next());
			// The second post carried no mask parameters, so the saved row has mask off and no
			// mask text: each post replaces the whole row, not only the fields it names.
			assertFalse(settings.getBoolean("mask_heap_data"));
			assertNull(settings.getString("mask_heap_text"));
			assertEquals("Freeze", settings.getString("headline_text"));
			// deleteMember=true from the second post is stored as the text Member.
			assertEquals("Member", settings.getString("delete_access"));
			ResultSet history = statement.executeQuery(
					"SELECT action, user_id, mask_heap_text FROM yc_app_settings_history WHERE org_id = " + ORG_ID + " ORDER BY history_id");
			assertTrue(history.next());
			// The first history row records the insert, the saving user and the mask text of that
			// post.
			assertEquals("insert 7 50%", history.getString(1) + " " + history.getInt(2) + " " + history.getString(3));
			assertTrue(history.next());
			assertEquals("update", history.getString(1));
		}
		assertEquals("Freeze", ((YCAppsettings) session.getAttribute(YCAppSettingsServlet.YCAPPSETTINGS_SESSION)).getHeadlineText());
		// A new session holds no user or org, so the servlet answers with status false.
		assertFalse(post(new MockHttpSession(), "maskStatus", "true").getBoolean("status"));

		// A headline longer than its column is not saved: the answer says so and the session keeps the saved one.
		JSONObject tooLong = post(session, "headlineStatus", "true", "headlineText", "Freeze ".repeat(200));
		assertFalse(tooLong.getBoolean("status"));
		assertEquals(YCAppSettingsServlet.FAILED_MSG, tooLong.getString("message"));
		assertEquals("Freeze", ((YCAppsettings) session.getAttribute(YCAppSettingsServlet.YCAPPSETTINGS_SESSION)).getHeadlineText());
	}

	private static JSONObject post(MockHttpSession session, String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-app-settings");
		request.setSession(session);
		// Parameters come as name-value pairs: even places are names, the odd place after each is
		// its value.
		for (int i = 0; i < parameters.length; i += 2) {
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCAppSettingsServlet().doPost(request, response);
		// The servlet writes its JSON answer into the mock response, read back here as a string.
		return new JSONObject(response.getContentAsString());
	}

	private static void execute(String... sqls) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection(); Statement statement = cxn.createStatement()) {
			for (String sql : sqls) {
				statement.execute(sql);
			}
		}
	}
}
