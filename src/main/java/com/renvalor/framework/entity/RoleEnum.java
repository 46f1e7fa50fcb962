package com.renvalor.framework.entity;

/**
 * The roles seeded into the enterprise role table; the name is the stored value.
 */
public enum RoleEnum {
	MEMBER, ADMIN, SUPER_ADMIN;
}
