package com.renvalor.util;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;

import javax.servlet.http.HttpServletRequest;

/**
 * What the deployment's edition and the request's user may see and do.
 */
public class AppOffering {

	/** The licence feature that lists the licensed products. */
	public static final String FEATURE_2 = "Feature2";
	/** The parameter that carries a secured report's key. */
	public static final String S_PARAM_KEY = "s";
	/** The parameter that names a remote file to analyse. */
	public static final String LOCATION_PARAM = "location";
	/** The parameter that marks a report opened from the root cause analyser. */
	public static final String YC_PARAM = "yc";

	public static boolean isEnterprise() {
		return AppOfferingEnum.isEnterprise();
	}

	public static boolean isFree() {
		return AppOfferingEnum.isFree();
	}

	/**
	 * True where the root cause analyser is the deployment's app: enterprise and its cloud edition.
	 */
	public static boolean isYCDeployment() {
		return AppOfferingEnum.isEnterprise() || AppOfferingEnum.isYCCloud();
	}

	public static boolean isGCeasyCloudEdition(HttpServletRequest request) {
		return AppOfferingEnum.current() == AppOfferingEnum.GC_CLOUD;
	}

	public static boolean isFastThreadCloudEdition(HttpServletRequest request) {
		return AppOfferingEnum.current() == AppOfferingEnum.FT_CLOUD;
	}

	public static boolean isSecure(HttpServletRequest request) {
		return StringUtil.isValid(request.getParameter(S_PARAM_KEY));
	}

	public static boolean isRemoteLocation(HttpServletRequest request) {
		return StringUtil.isValid(request.getParameter(LOCATION_PARAM));
	}

	public static boolean isYCrashReport(HttpServletRequest request) {
		return isYCDeployment() || StringUtil.isValid(request.getParameter(YC_PARAM));
	}

	public static boolean isAcademyAppPages(HttpServletRequest request) {
		return App.getApp(request) == App.ACADEMY;
	}

	/**
	 * Premium thread dump sections show in every edition but the free one, and there to paying
	 * users.
	 */
	public static boolean displayFTPremiumFeature(HttpServletRequest request) {
		if (!isFree()) {
			return Boolean.TRUE;
		}
		User user = sessionUser(request);
		return user != null && user.getFtUserType() != null && user.getFtUserType() != UserType.BASIC;
	}

	public static boolean isPro(HttpServletRequest request) {
		User user = sessionUser(request);
		return user != null && getUserType(App.getApp(request), user) == UserType.PREMIUM;
	}

	public static boolean isProPlusPlus(HttpServletRequest request) {
		User user = sessionUser(request);
		return user != null && getUserType(App.getApp(request), user) == UserType.PREMIUM_PP;
	}

	/**
	 * The user's plan in the app: each analyser keeps its own plan.
	 */
	public static UserType getUserType(App app, User user) {
		if (App.FAST_THREAD == app) {
			return user.getFtUserType();
		}
		if (App.HEAP_HERO == app) {
			return user.getHhUserType();
		}
		return user.getUserType();
	}

	private static User sessionUser(HttpServletRequest request) {
		if (request == null || request.getSession(false) == null) {
			return null;
		}
		return (User) request.getSession(false).getAttribute("user");
	}
}
