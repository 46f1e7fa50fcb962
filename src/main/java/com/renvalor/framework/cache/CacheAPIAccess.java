package com.renvalor.framework.cache;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * API keys, kept once read: a user's key does not change.
 */
public class CacheAPIAccess {

	private static final Map<String, APIAccessData> s_byAPIKey = new ConcurrentHashMap<>();
	private static final Map<Integer, APIAccessData> s_byUserId = new ConcurrentHashMap<>();

	/**
	 * Null when no user has this key.
	 */
	public static APIAccessData getAPIAccessByAPIKey(String apiKey) {
		return apiKey == null ? null : s_byAPIKey.computeIfAbsent(apiKey, key -> new APIAccessDAO().selectAPIAccessByAPIKey(key));
	}

	/**
	 * Null when the user has no key.
	 */
	public static APIAccessData getAPIAccessByUserId(int userId) {
		return s_byUserId.computeIfAbsent(userId, id -> new APIAccessDAO().selectAPIAccessByUserId(id));
	}
}
