package com.renvalor.ycrash.adminaccess.entity;

import java.util.List;

/**
 * admin-access-settings.json: the URLs that need the admin password.
 */
public class AdminAccessSettingsData {

	private List<String> urls;

	public List<String> getUrls() {
		return urls;
	}
}
