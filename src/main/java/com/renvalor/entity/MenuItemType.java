package com.renvalor.entity;

/**
 * A kind of menu entry: what a page shows for it.
 */
public interface MenuItemType {

	String uiText();

	boolean isModal();

	String menuId();
}
