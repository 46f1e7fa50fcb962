package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The apps of the program. A request names its app in the parameter 'a' (the app's name in
 * base64); otherwise the app is the one of this deployment's edition.
 */
public enum App {
	GC_EASY,
	FAST_THREAD,
	HEAP_HERO,
	YC,
	YCC,
	JFR,
	ACADEMY,
	YC_ANSWERS,
	NO_APP;

	public static final String APP_PARAM = "a";
	public static final String ERROR_PAGE = "/error.jsp";
	public static final String PRICING_PAGE = "pricing.jsp";

	public String pricingPage() {
		return PRICING_PAGE;
	}

	public String errorPage() {
		return ERROR_PAGE;
	}

	/**
	 * The app of this deployment, from its edition.
	 */
	public static App getApp() {
		switch (AppOfferingEnum.current()) {
		case FT_CLOUD:
			return FAST_THREAD;
		case HH_CLOUD:
			return HEAP_HERO;
		case YC_CLOUD:
			return YCC;
		case ENTERPRISE:
			return YC;
		default:
			return GC_EASY;
		}
	}

	/**
	 * The app that the request names, else the deployment's app.
	 */
	public static App getApp(HttpServletRequest request) {
		if (request != null) {
			String param = request.getParameter(APP_PARAM);
			if (CodecUtil.isBase64(param)) {
				String name = CodecUtil.base64Decode(param);
				for (App app : values()) {
					if (app.name().equals(name)) {
						return app;
					}
				}
			}
		}
		return getApp();
	}
}
