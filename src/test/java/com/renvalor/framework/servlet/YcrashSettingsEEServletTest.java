/*
 * Calls YcrashSettingsEEServlet.doGet directly with mock requests to check the settings viewer. A
 * JSON settings file is pretty-printed into the JSON_STRING attribute and forwarded to
 * debug-info.jsp, and the discard rules keep only the fields they were written with. An XML file
 * in the upload folder comes back verbatim and is linked from the index page that a request
 * without parameters gets. A bad accept value, or the FREE edition, is forwarded to /yc-error.jsp
 * with a message. The request helper copies the query string into parameters, since the Spring
 * mock does not parse it, and reset deletes the three settings files before and after each test.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.test.TestDatabases;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.api.AdminAccessFilter;
import com.renvalor.ycrash.util.DiscardRuleSettings;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The settings viewer: a settings file as JSON, the discard rules, an XML settings file, the list of links; not in
 * the free edition.
 */
class YcrashSettingsEEServletTest {

	/**
	 * These three paths are the only files the tests write, and reset deletes each of them.
	 */
	private static final Path ADMIN_JSON = TestDatabases.UPLOAD_DIR.resolve(AdminAccessFilter.ADMIN_ACCESS_SETTINGS_JSON);
	private static final Path DISCARD_JSON = TestDatabases.UPLOAD_DIR.resolve(DiscardRuleSettings.DISCARD_SETTINGS_JSON);
	private static final Path KEY_REGISTRY_XML = TestDatabases.UPLOAD_DIR.resolve("key-registry.xml");
	/**
	 * The test compares the whole response to this string, so the DTD header and the trailing
	 * newline must come back unchanged.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
			+ "<properties><entry key=\"key\">value</entry></properties>\n";

	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
		Files.deleteIfExists(ADMIN_JSON);
		Files.deleteIfExists(KEY_REGISTRY_XML);
		Files.deleteIfExists(DISCARD_JSON);
	}

	@Test
	void answersASettingsFileAsJson() throws Exception {
		Files.writeString(ADMIN_JSON, "{\"urls\": [\"/gc-recommendations\"]}");
		MockHttpServletRequest request = request("type=adminaccess&accept=json");
		MockHttpServletResponse response = get(request);

		assertEquals("debug-info.jsp", response.getForwardedUrl());
		// The spacing around ':' and inside the brackets shows the servlet re-serialises the JSON
		// with a pretty printer rather than echoing the file.
		assertTrue(((String) request.getAttribute("JSON_STRING")).contains("\"urls\" : [ \"/gc-recommendations\" ]"));
	}

	@Test
	void showsTheDiscardRulesWithoutMissingCriteria() throws Exception {
		Files.writeString(DISCARD_JSON, "{\"rules\": [{\"matchPattern\": \"HealthCheck\"}, {\"matchPattern\": \"^DEBUG\", \"matchCriteria\": \"REGEX\"}]}");
		MockHttpServletRequest request = request("type=discard&accept=json");
		get(request);

		// Whitespace is stripped so the check depends only on which fields appear; the first rule,
		// written without matchCriteria, must not gain one.
		String json = ((String) request.getAttribute("JSON_STRING")).replaceAll("\\s", "");
		assertTrue(json.contains("{\"matchPattern\":\"HealthCheck\"},{\"matchPattern\":\"^DEBUG\",\"matchCriteria\":\"REGEX\"}"), json);
	}

	@Test
	void showsAnXmlSettingsFileOfTheUploadFolderAndLinksIt() throws Exception {
		Files.writeString(KEY_REGISTRY_XML, XML);
		assertEquals(XML, get(request("type=key-registry.xml")).getContentAsString());
		// A null query reaches the index page, where each settings file gets a link whose label
		// capitalises the file name, e.g. key-registry.xml becomes "Key-registry.xml Settings".
		assertTrue(get(request(null)).getContentAsString()
				.contains("<a href=\"settings?type=key-registry.xml\" style='text-decoration:none;'>Key-registry.xml Settings</a>"));
	}

	@Test
	void refusesInTheFreeEditionAndAnInvalidAcceptWithAMessage() throws Exception {
		Files.writeString(ADMIN_JSON, "{\"urls\": [\"/gc-recommendations\"]}");
		MockHttpServletRequest request = request("type=adminaccess&accept=xml");
		assertEquals("/yc-error.jsp", get(request).getForwardedUrl());
		// Only accept=json is allowed, and the message is compared exactly.
		assertEquals("Sorry! 'accept' parameter is invalid. Please pass 'accept=json' in request.", request.getAttribute(UserErrorUtil.ERROR_MSG));

		// Setting APP_OFFERING to FREE makes an otherwise valid request fail with the
		// Enterprise-only message and produce no JSON.
		System.setProperty(AppOfferingEnum.APP_OFFERING, AppOfferingEnum.FREE.name());
		request = request("type=adminaccess&accept=json");
		MockHttpServletResponse response = get(request);

		assertEquals("/yc-error.jsp", response.getForwardedUrl());
		assertEquals("IllegalAccessError! This feature is only supported in Enterprise Edition.", request.getAttribute(UserErrorUtil.ERROR_MSG));
		assertNull(request.getAttribute("JSON_STRING"));
	}

	private static MockHttpServletRequest request(String query) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/settings");
		request.setQueryString(query);
		if (query != null) {
			for (String parameter : query.split("&")) {
				// Each pair must have the form name=value, e.g. type=discard adds parameter type
				// with value discard; a pair without '=' would throw from split("=")[1].
				request.addParameter(parameter.split("=")[0], parameter.split("=")[1]);
			}
		}
		return request;
	}

	private static MockHttpServletResponse get(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// doGet is called directly, so no filters run before the servlet.
		new YcrashSettingsEEServlet().doGet(request, response);
		return response;
	}
}
