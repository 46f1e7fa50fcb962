/*
 * Holds per-thread key/value state: each thread lazily gets its own TContext from a ThreadLocal,
 * and the static getters read typed values from its map by the key constants. clear drops the
 * current thread's context, and init replaces it with an empty one. setTContext installs a given
 * instance, so several threads can share one, and its map is synchronized for that shared use.
 */
package com.renvalor.util;

import com.renvalor.entity.User;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TContext {

    private static final ThreadLocal<TContext> threadLocalTContext = new ThreadLocal<TContext>();

    /*
     * Please don't add any more key constants here.
     */
    public static final String IS_TEST = "isTest";
    public static final String IS_SYNCH = "isSynchronous";
    public static final String IS_NETWORK_ERROR = "isNetworkError";
    public static final String STORAGE_PATH = "storagePath";
    public static final String IS_SLEEP = "isSleep";

    public static final String IS_USAGE = "isUsage";
    public static final String COUNT = "count" ;
    public static final String FILE_UPLOAD_COUNT = "fileUploadcount";

    public static final String ACADEMY_TEST_PARITYDEALS_RESP = "test-paritydeals-response";
    public static final String USER = "user";


    /*
     * getter
     */

    public static boolean isSynch() {
        // Each Boolean getter returns true only when the key holds Boolean.TRUE. An absent key
        // gives false, and a non-Boolean value would throw ClassCastException.
        Boolean isSynch = (Boolean)getTContext().get(IS_SYNCH);
        if(isSynch != null && isSynch) return Boolean.TRUE;
        return Boolean.FALSE;
    }

    public static boolean isTest() {
        Boolean isTest = (Boolean)getTContext().get(IS_TEST);
        if(isTest != null && isTest) return Boolean.TRUE;
        return Boolean.FALSE;
    }

    public static boolean isUsageCount(){
        Boolean isUsageCount = (Boolean)getTContext().get(IS_USAGE);
        if(isUsageCount != null && isUsageCount) return Boolean.TRUE;
        return Boolean.FALSE;
    }

    public static boolean isSleep() {
        Boolean isSleep = (Boolean)getTContext().get(IS_SLEEP);
        if(isSleep != null && isSleep) return Boolean.TRUE;
        return Boolean.FALSE;
    }

    public static boolean isNetworkError() {
        Boolean isNetwork = (Boolean)getTContext().get(IS_NETWORK_ERROR);
        if(isNetwork != null && isNetwork) return Boolean.TRUE;
        return Boolean.FALSE;
    }

    public static String storagePath() {
        return (String)getTContext().get(STORAGE_PATH);
    }

    public static String getTestParityDealResponse() {
        return (String)getTContext().get(ACADEMY_TEST_PARITYDEALS_RESP);
    }

    /**
     * Reads the thread's context, not the HTTP session, so it returns null unless code on this
     * thread put a User under USER.
     */
    public static User getUser() {
        return (User)getTContext().get(USER);
    }

    /**
     * Never returns null: a missing context is created and stored, so even a getter call creates
     * one. Use isTContextPresent to check without creating a context.
     */
    public static TContext getTContext() {
        TContext context = threadLocalTContext.get();
        if(context == null) {
            context = new TContext();
            threadLocalTContext.set(context);
        }
        return context;
    }

    public static void clear() {
        threadLocalTContext.set(null);
    }

    /**
     * Clearing first gives a new empty context even if one already exists.
     */
    public static void init() {
        clear();
        getTContext();
    }

    public static void setTContext(TContext tContext) {
        threadLocalTContext.set(tContext);
    }

    /**
     * LinkedHashMap keeps insertion order, and the synchronized wrapper serializes single put and
     * get calls when the instance is shared across threads through setTContext.
     */
    private final Map<String,Object> map = Collections.synchronizedMap(new LinkedHashMap<String,Object>());

    public static boolean isTContextPresent() {
        return threadLocalTContext.get() != null;
    }

    public void put(String key, Object value) {
        map.put(key,value);
    }

    public Object get(String key) {
        return map.get(key);
    }
}
