package com.renvalor.entity;

/**
 * One entry of a menu, as built for a request.
 */
public class MenuItem {

	private final MenuItemType type;
	private final boolean display;
	private final String targetURL;
	/** The link's target attribute, such as "_blank"; empty to open in the same tab. */
	private final String newTab;
	/** The entry's text for this request, such as the signed-in user's greeting. */
	private final String uiText;

	public MenuItem(MenuItemType type, boolean display, String targetURL, String newTab, String uiText) {
		this.type = type;
		this.display = display;
		this.targetURL = targetURL;
		this.newTab = newTab;
		this.uiText = uiText;
	}

	/**
	 * False when the entry is not for this request's user.
	 */
	public boolean display() {
		return display;
	}

	public MenuItemType getType() {
		return type;
	}

	public String getTargetURL() {
		return targetURL;
	}

	public String getNewTab() {
		return newTab;
	}

	public String getUiText() {
		return uiText;
	}
}
