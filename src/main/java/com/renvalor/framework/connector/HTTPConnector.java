package com.renvalor.framework.connector;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calls to other servers over HTTP, and the settings of the outside services the program calls
 * (services.xml, an XML properties file in the upload folder or on the class path).
 */
public class HTTPConnector {

	private static final Logger s_logger = LogManager.getLogger(HTTPConnector.class);

	public static final String SERVICES_PROPERTIES = "services.xml";

	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	/**
	 * Posts the body (none when null) and returns the answer; an answer other than 2xx throws.
	 */
	public static String postRequest(String url, String body, String contentType) throws IOException, InterruptedException {
		return postRequest(url, body, contentType, null);
	}

	/**
	 * The same, with the given headers too (none when null).
	 */
	public static String postRequest(String url, String body, String contentType, Map<String, String> headers)
			throws IOException, InterruptedException {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
				.header("Content-Type", contentType)
				.POST(body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (headers != null) {
			headers.forEach(builder::header);
		}
		HttpResponse<String> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() / 100 != 2) {
			throw new IOException("POST " + url + " answered " + response.statusCode());
		}
		return response.body();
	}

	/**
	 * A setting of services.xml; null when the file or the key is missing.
	 */
	public static String setting(String key) {
		Properties properties = FileUtil.loadProperties(SERVICES_PROPERTIES);
		return properties == null ? null : properties.getProperty(key);
	}

	/**
	 * Posts the JSON to the service whose URL is the setting urlKey. Nothing is sent when the
	 * setting is missing; a failure is logged, not thrown.
	 */
	public static void notifyService(String urlKey, String json) {
		String url = setting(urlKey);
		if (!StringUtil.isValid(url)) {
			s_logger.info("No " + urlKey + " in " + SERVICES_PROPERTIES + ": nothing sent");
			return;
		}
		try {
			postRequest(url, json, "application/json");
		} catch (Exception e) {
			s_logger.error("Failed to post to " + urlKey + ": " + ExceptionUtil.getDetails(e));
		}
	}
}
