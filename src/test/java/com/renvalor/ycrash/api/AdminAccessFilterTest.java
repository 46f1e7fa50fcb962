/*
 * Drives AdminAccessFilter with Spring mock requests and sessions. init reads the JSON settings
 * from the upload folder. A request to a listed URL passes down the chain only with the password
 * from the ADMIN_PASSWORD system property, or in a session where that password was given before. A
 * wrong password redirects to admin-auth.jsp. reset runs before and after each test, so no
 * property or settings file carries between tests.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvalor.test.TestDatabases;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The URLs of admin-access-settings.json need -DadminPassword, once per session.
 */
class AdminAccessFilterTest {

	/**
	 * Resolved against TestDatabases.UPLOAD_DIR, which TestDatabases sets as the upload folder
	 * property and sets again in reset().
	 */
	private static final Path SETTINGS_JSON = TestDatabases.UPLOAD_DIR.resolve(AdminAccessFilter.ADMIN_ACCESS_SETTINGS_JSON);

	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
		System.clearProperty(AdminAccessFilter.ADMIN_PASSWORD);
		Files.deleteIfExists(SETTINGS_JSON);
	}

	@Test
	void letsTheRightPasswordThroughAndRedirectsAWrongOne() throws Exception {
		// Written before init, since the filter reads its settings there.
		Files.writeString(SETTINGS_JSON, "{\"urls\": [\"/gc-recommendations\"]}");
		System.setProperty(AdminAccessFilter.ADMIN_PASSWORD, "secret");
		AdminAccessFilter filter = new AdminAccessFilter();
		filter.init(null);
		MockHttpSession session = new MockHttpSession();

		MockHttpServletResponse wrong = new MockHttpServletResponse();
		// A null request means the filter never called the chain.
		assertNull(filter(filter, session, "/gc-recommendations", "guess", wrong).getRequest());
		// The path and the query string x=1 are URL-encoded into redirectUrl:
		// "/gc-recommendations?x=1" becomes "%2Fgc-recommendations%3Fx%3D1".
		assertEquals("./admin-auth.jsp?redirectUrl=%2Fgc-recommendations%3Fx%3D1", wrong.getRedirectedUrl());
		assertNotNull(filter(filter, session, "/gc-recommendations", "secret", new MockHttpServletResponse()).getRequest());
		// No password, but it shares the session where the right one was just given, so it passes.
		// The earlier wrong guess in that session did not count.
		assertNotNull(filter(filter, session, "/gc-recommendations", null, new MockHttpServletResponse()).getRequest());
		// A URL not in the settings passes with a new session and no password.
		assertNotNull(filter(filter, new MockHttpSession(), "/index.jsp", null, new MockHttpServletResponse()).getRequest());
	}

	@Test
	void servesEverythingWithoutSettingsAndStartsNotOnSettingsItCannotRead() throws Exception {
		System.setProperty(AdminAccessFilter.ADMIN_PASSWORD, "secret");
		AdminAccessFilter open = new AdminAccessFilter();
		open.init(null);
		// With no settings file, even a listed URL passes without a password.
		assertNotNull(filter(open, new MockHttpSession(), "/gc-recommendations", null, new MockHttpServletResponse()).getRequest());

		// "urls" is a string instead of an array, so init must fail with ServletException.
		Files.writeString(SETTINGS_JSON, "{\"urls\": \"/gc-recommendations\"}");
		assertThrows(ServletException.class, () -> new AdminAccessFilter().init(null));
	}

	private static MockFilterChain filter(AdminAccessFilter filter, MockHttpSession session, String uri, String password,
			MockHttpServletResponse response) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.setSession(session);
		// Each request carries x=1, which is why it shows up in the redirect URL.
		request.setQueryString("x=1");
		if (password != null) {
			request.addParameter(AdminAccessFilter.ADMIN_PASSWORD, password);
		}
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		// The caller reads getRequest() from the returned chain to see whether the filter let the
		// request through.
		return chain;
	}
}
