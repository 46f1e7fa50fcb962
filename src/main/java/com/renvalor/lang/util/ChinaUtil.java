package com.renvalor.lang.util;

import java.util.Locale;

/**
 * Whether this deployment serves Chinese users, told by the JVM's default language.
 */
public class ChinaUtil {

	public static boolean isChinese() {
		return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}
}
