/*
 * Exercises LCFilter, which gates pages and API calls on a licence file in the upload folder, and
 * the session listener that frees a concurrent-licence seat. Each check builds a new filter
 * through filter(), which also asserts that the chain was never reached, so every request here is
 * stopped. The static isInitSuccessful flag is shared by all filters. For that reason reset
 * restores it to true and removes the licence file before and after each test. The two filter
 * tests differ only in whether that file exists.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.license.ConcurrentLicense;
import com.renvalor.test.TestDatabases;
import com.renvalor.util.UserErrorUtil;
import com.websina.license.LicenseManager;

import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.http.HttpSessionEvent;

import org.eclipse.mat.snapshot.ISnapshot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The licence gate on every request, with the licence stand-in that always refuses.
 */
class LCFilterTest {

	/**
	 * Running as both BeforeEach and AfterEach means a file or flag left by a failed test cannot
	 * change the next one.
	 */
	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
		Files.deleteIfExists(TestDatabases.UPLOAD_DIR.resolve(LicenseManager.LICENSE_FILE));
		LCFilter.isInitSuccessful = true;
	}

	@Test
	void withoutLicenseFileEveryPageShowsWhereToPlaceIt() throws Exception {
		MockHttpServletRequest page = browserRequest("/signup");
		MockHttpServletResponse response = filter(page);

		// init plus doFilter leaves the static flag false when no licence file exists, which is
		// why reset has to restore it.
		assertFalse(LCFilter.isInitSuccessful);
		assertEquals("/error.jsp", response.getForwardedUrl());
		assertTrue(errorMsg(page).contains("unable to find license file"), errorMsg(page));
	}

	@Test
	void withLicenseFilePagesAndAPIsAreRefusedAsExpired() throws Exception {
		// Any content makes the file present; init then succeeds, yet requests are still refused.
		Files.writeString(TestDatabases.UPLOAD_DIR.resolve(LicenseManager.LICENSE_FILE), "licence");

		MockHttpServletRequest page = browserRequest("/signup");
		assertEquals("/error.jsp", filter(page).getForwardedUrl());
		assertTrue(LCFilter.isInitSuccessful);
		assertTrue(errorMsg(page).startsWith(LCFilter.LICENSE_ERROR_MSG), errorMsg(page));

		// This request has an API path and no browser User-Agent, and it is answered with a JSON
		// body rather than a forward; splitting on ';' drops any charset suffix from the content
		// type.
		MockHttpServletResponse api = filter(new MockHttpServletRequest("GET", "/rt-delete-user"));
		assertEquals("application/json", api.getContentType().split(";")[0]);
		assertTrue(api.getContentAsString().contains("License has expired"), api.getContentAsString());
	}

	@Test
	void sessionEndFreesItsSeatAndDisposesItsSnapshot() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// accept takes a seat for this request's session; seats is read afterwards, so the check
		// below measures exactly the one seat that sessionDestroyed releases.
		ConcurrentLicense.accept(request);
		int seats = ConcurrentLicense.activeSessions();
		MockHttpSession session = (MockHttpSession) request.getSession();
		ISnapshot snapshot = new ISnapshot(Collections.emptyList());
		session.setAttribute("snapshot", snapshot);

		// The listener is called directly with the session, as the container would call it when
		// the session ends.
		new SessionCounterListener().sessionDestroyed(new HttpSessionEvent(session));

		assertEquals(seats - 1, ConcurrentLicense.activeSessions());
		assertTrue(snapshot.isDisposed());
		assertNull(session.getAttribute("snapshot"));
	}

	/**
	 * The Chrome User-Agent makes these requests look like a browser's, which the page tests pair
	 * with the forward to /error.jsp, unlike the bare API request.
	 */
	private static MockHttpServletRequest browserRequest(String path) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
		request.addHeader("User-Agent", "Mozilla/5.0 Chrome");
		return request;
	}

	private static String errorMsg(MockHttpServletRequest request) {
		return (String) request.getAttribute(UserErrorUtil.ERROR_MSG);
	}

	/** A fresh filter, initialised as the container does, lets nothing through to the chain. */
	private static MockHttpServletResponse filter(MockHttpServletRequest request) throws Exception {
		LCFilter filter = new LCFilter();
		filter.init(new MockFilterConfig());
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		// A null request in the chain means doFilter never passed the request on.
		assertNull(chain.getRequest());
		return response;
	}
}
