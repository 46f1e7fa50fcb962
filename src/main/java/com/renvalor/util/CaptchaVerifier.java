/*
 * Posts the secret, the user's reCAPTCHA answer and the client IP as a URL-encoded form to the
 * configured verify URL, then reads "success" from the JSON reply. A missing setting, a missing
 * answer, a failed request and a reply that cannot be parsed all give false, and each case is
 * logged.
 */
package com.renvalor.util;

import com.renvalor.framework.connector.HTTPConnector;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Checks a reCAPTCHA answer with the verify service (services.xml: captcha.verifyURL and
 * captcha.secret).
 */
public class CaptchaVerifier {

	private static final Logger s_logger = LogManager.getLogger(CaptchaVerifier.class);

	public static final String VERIFY_URL = "captcha.verifyURL";
	public static final String SECRET = "captcha.secret";

	/**
	 * False when the service says no, or cannot be asked.
	 */
	public static boolean verify(String gRecaptchaResponse, HttpServletRequest request) {
		String url = HTTPConnector.setting(VERIFY_URL);
		String secret = HTTPConnector.setting(SECRET);
		// The check runs before any request is made, so a missing setting never reaches the
		// network.
		if (!StringUtil.isValid(url) || !StringUtil.isValid(secret) || !StringUtil.isValid(gRecaptchaResponse)) {
			s_logger.error("Captcha not verified: no verify URL, secret or answer");
			return false;
		}
		try {
			// Each value is encoded, so an '&' or '=' inside the answer cannot split the form.
			String form = "secret=" + encode(secret) + "&response=" + encode(gRecaptchaResponse) + "&remoteip=" + encode(request.getRemoteAddr());
			String answer = HTTPConnector.postRequest(url, form, "application/x-www-form-urlencoded");
			// optBoolean gives false when "success" is absent; text that is not JSON throws here
			// and is caught below.
			return new JSONObject(answer).optBoolean("success", false);
		} catch (Exception e) {
			s_logger.error("Failed to verify the captcha: " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	/**
	 * Null becomes an empty string, since URLEncoder.encode throws on null.
	 */
	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
