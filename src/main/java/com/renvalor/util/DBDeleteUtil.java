package com.renvalor.util;

/**
 * Guards the DAO methods that delete every row of a table.
 */
public class DBDeleteUtil {

	/** System property that allows such deletes, for test runs: -DallowDBDelete=true */
	public static final String ALLOW_DB_DELETE = "allowDBDelete";

	/**
	 * True when allowed; otherwise it throws, which stops the delete.
	 */
	public static boolean canDelete() {
		if (!Boolean.parseBoolean(System.getProperty(ALLOW_DB_DELETE))) {
			throw new IllegalStateException("Deleting every row is not allowed; set -D" + ALLOW_DB_DELETE + "=true");
		}
		return Boolean.TRUE;
	}
}
