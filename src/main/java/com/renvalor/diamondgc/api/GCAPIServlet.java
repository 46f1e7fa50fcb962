package com.renvalor.diamondgc.api;

import java.util.TimeZone;

/**
 * The GC log API, as far as the program uses it.
 */
public class GCAPIServlet {

	/**
	 * The server's time zone, e.g. "Europe/Berlin": that of uploads that name none.
	 */
	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}
}
