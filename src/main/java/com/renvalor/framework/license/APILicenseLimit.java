package com.renvalor.framework.license;

import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.util.APIKeyBuilder;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * The licence's hold on API requests: they carry the licence's API key (its 'UserNo' feature) in
 * the parameter 'apiKey', alone or as org@key.
 */
public class APILicenseLimit {

	public static final String INVALID_API_KEY_MSG = "Sorry! The API key is not valid for this license.";

	public static boolean accept(HttpServletRequest request) throws IllegalAccessException {
		String licenseKey = APIKeyBuilder.getUserNoFromLicense();
		if (!StringUtil.isValid(licenseKey) || !licenseKey.equals(CloudUtil.extractKey(request.getParameter(PayloadReaderOne.API_KEY)))) {
			throw new IllegalAccessException(INVALID_API_KEY_MSG);
		}
		return Boolean.TRUE;
	}
}
