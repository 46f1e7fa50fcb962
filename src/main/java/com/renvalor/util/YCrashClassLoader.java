package com.renvalor.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader that adds the upload folder to the web app's class path, so that settings files
 * placed there are found as resources (FileUtil looks there through it).
 */
public class YCrashClassLoader extends URLClassLoader {

	private static YCrashClassLoader s_instance;

	private YCrashClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/**
	 * Made once, with the first URLs given.
	 */
	public static synchronized YCrashClassLoader getInstance(URL[] urls) {
		if (s_instance == null) {
			s_instance = new YCrashClassLoader(urls, YCrashClassLoader.class.getClassLoader());
		}
		return s_instance;
	}

	/**
	 * Null until LCFilter has made it.
	 */
	public static synchronized YCrashClassLoader getInstance() {
		return s_instance;
	}
}
