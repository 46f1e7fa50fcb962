package com.renvalor.util;

/**
 * Guards the DAOs' deletes of every row of a table: those are for test deployments only, which
 * say so with the system property allowDBDelete=true.
 */
public class DBDeleteUtil {

	public static final String ALLOW_DB_DELETE = "allowDBDelete";

	/**
	 * Throws unless deleting every row is allowed here.
	 */
	public static void canDelete() {
		if (!Boolean.getBoolean(ALLOW_DB_DELETE)) {
			throw new IllegalStateException("Deleting every row is not allowed: -D" + ALLOW_DB_DELETE + "=true is for test deployments only");
		}
	}
}
