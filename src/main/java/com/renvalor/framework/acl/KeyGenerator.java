package com.renvalor.framework.acl;

import java.util.UUID;

/**
 * New API keys: random UUIDs.
 */
public class KeyGenerator {

	public static String generateKey() {
		return UUID.randomUUID().toString();
	}
}
