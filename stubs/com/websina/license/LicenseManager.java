/*
 * Stand-in for the licence library (com.websina.license), which no registry serves: it only tells
 * whether license.lic is in the upload folder (-DuploadDir), and it always refuses: no licence is
 * valid and no feature is granted.
 */
package com.websina.license;

import java.io.File;

public class LicenseManager {

	public static final String LICENSE_FILE = "license.lic";

	private static final LicenseManager INSTANCE = new LicenseManager();

	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	public boolean isLicenseFileFound() {
		String uploadDir = System.getProperty("uploadDir");
		return uploadDir != null && new File(uploadDir, LICENSE_FILE).isFile();
	}

	public boolean isValid() {
		return false;
	}

	public String getFeature(String name) {
		return null;
	}
}
