package com.renvalor.util;

/**
 * Guard of the DAO methods that delete every row of a table.
 */
public class DBDeleteUtil {

	/**
	 * Such deletes run only in test mode (TContext.IS_TEST); otherwise this throws.
	 */
	public static void canDelete() {
		if (!TContext.isTest()) {
			throw new IllegalStateException("Deleting every row of a table is allowed only in test mode");
		}
	}
}
