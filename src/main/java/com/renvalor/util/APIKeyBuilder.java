/*
 * Resolves a per-user key string for an HTTP request: in the free offering it reads the session
 * user's cached API access record, otherwise the "UserNo" feature from the license manager.
 */
package com.renvalor.util;

import com.renvalor.common.entity.APIAccessData;
import com.renvalor.entity.User;
import com.renvalor.framework.cache.CacheAPIAccess;
import com.websina.license.LicenseManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class APIKeyBuilder {

	private static final Logger s_logger = LogManager.getLogger(APIKeyBuilder.class);
	public static final String DEFAULT_API_KEY = "00000000-0000-0000-0000-000000000000";

	public static String getUserNoKey(HttpServletRequest request) {
		String userNoKey = "";
		try {
			// Every path yields an empty string when nothing is found, and any exception is logged
			// and swallowed, so callers never see a failure.
			if (AppOfferingEnum.isFree()) {
				User user = (User) request.getSession().getAttribute("user");
				if (null == user) {
					return "";
				}

				// A missing cache entry leaves the key empty.
				APIAccessData apiAccessData = CacheAPIAccess.getAPIAccessByUserId(user.getUserId());
				if (null != apiAccessData) {
					userNoKey = apiAccessData.getApiKey();
				}
			}
			else {
				userNoKey = getUserNoFromLicense();
			}
		} catch (Exception e) {
			s_logger.error("Failed to get the apiKey - " + ExceptionUtil.getDetails(e));
		}

		return userNoKey;
	}

	public static String getUserNoFromLicense() {
		LicenseManager manager = LicenseManager.getInstance();
		String licenseAPIKey = manager.getFeature("UserNo");
		// A value rejected by StringUtil.isValid is replaced by an empty string.
		if (StringUtil.isValid(licenseAPIKey)) {
			return licenseAPIKey;
		}
		return "";
	}

}
