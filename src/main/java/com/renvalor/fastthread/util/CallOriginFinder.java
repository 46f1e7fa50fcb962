/*
 * Works out which external component a thread's call comes from, using its name and stack trace,
 * for thread-dump reports. find first looks in the thread name for a host token. If none is found,
 * it walks the stack frames once. Along the way it records the last backend and frontend library
 * seen, the first DAO frame (which stops the walk) and the first frame that is neither library nor
 * ignorable. It then picks one result in a fixed order of preference. The two enums and the
 * private helpers are pure prefix or substring tests on lower-cased text, with no shared mutable
 * state.
 */
package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.CallOrigin;
import com.renvalor.fastthread.entity.CallOrigin.Type;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.detective.IPAddressDetective;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CallOriginFinder  {

    private static final Logger s_logger = LogManager.getLogger(CallOriginFinder.class);

    // A stack frame line corresponding to below prefixes should be ignored for identification of the origin
    private static final List<String> IGNORE_LIB_PREFIXES = Arrays.asList("java.", "javax.", "sun.", "com.sun.", "jdk.", 
            "com.ibm.", "weblogic.", "org.hibernate.", "org.mortbay.", "okio.", "okhttp3.", "com.trilead", "org.jgroups.", "com.rabbitmq.", "atg.",
            "net.sourceforge.jtds.", "org.springframework", "org.apache.xerces.", "com.intellij.", "com.tailf.", "io.kubernetes.");


    // A stack frame line consisting of below string should be ignored for identification of the origin
    private static final List<String> IGNORABLES = Arrays.asList("inputstream", "http", "executeupdate",
            "executequery", "execute(", "common.", "framework.");

    /**
     * Recognised data-store and messaging client libraries. Each prefix is compared against a
     * lower-cased class name, so the prefixes must stay lower case to match.
     */
    protected enum Backend {
        MySQL("com.mysql.", "MySQL DB"),
        Oracle("oracle.", "Oracle DB"),
        Postgres("org.postgresql.", "Postgresql DB"),
        MariaDB("org.mariadb.", "Maria DB"),
        MongoDB("com.mongodb.", "Mongo DB"),
        RMI("sun.rmi.", "RMI System"),
        ACTIVE_MQ("org.apache.activemq", "Active MQ"),
        JGroups("org.jgroups.", "JGroups"),
        Netscape("netscape.ldap.", "Netscape Directory Server");

        private String classPrefix;
        private String displayText;

        Backend(String prefix, String text) {
            this.classPrefix = prefix;
            this.displayText = text;
        }

        public String getClassPrefix() {
            return classPrefix;
        }

        public String displayText() {
            return displayText;
        }

        /**
         * Returns the first constant, in declaration order, whose prefix starts the class name, or
         * null when none matches. A null class name throws, but find never passes one.
         */
        public static Backend isBackend(String className) {
            for (Backend db : Backend.values()) {
                if (className.startsWith(db.getClassPrefix())) {
                    return db;
                }
            }
            return null;
        }
    }

    /**
     * Recognised server containers; a container may list several package prefixes and matches on
     * any of them.
     */
    protected enum Frontend {
        Tomcat(new String[]{"org.apache.coyote.", "org.apache.tomcat"},"Tomcat Server"),
        GlassFish(new String[]{"org.glassfish."}, "GlassFish Server");

        private String[] classPrefixes;
        private String displayText;

        Frontend(final String[] prefixes, String text) {
            this.classPrefixes = prefixes;
            this.displayText = text;
        }

        public String[] getClassPrefixes() {
            return classPrefixes;
        }

        public String displayText() {
            return displayText;
        }

        /**
         * Tries the prefixes of each constant in declaration order and returns the first hit, or
         * null.
         */
        public static Frontend isFrontend(String className) {
            for (Frontend fe : Frontend.values()) {
                for (String classPrefix : fe.getClassPrefixes() ) {
                   if (className.startsWith(classPrefix))
                       return fe;
                }
            }
            return null;
        }
    }

    public CallOriginFinder(){
    }

    // Identifies the external components linked to a stack trace
    // Returns a CallOrigin holding the host taken from the thread name, the DAO frame, the first user code frame,
    // or the detected backend / frontend, in that order of preference; null if none is found
    public static CallOrigin find (final String threadName, final StackTrace stackTrace, boolean isForcedFormat) {
        if( stackTrace == null ) {
            return null;
        }
        List<String> stackLines = stackTrace.getStackLines();
        // A trace of a single frame, or none, yields no origin.
        if (stackLines == null || stackLines.isEmpty() || stackLines.size() <= 1)
            return null;
        try {
            Backend backend = null;
            Frontend frontend = null;
            String dao = null;
            String firstUserCode = null;

            // Attempt to extract host from thread name
            String extractedHost = extractHostFromThreadName(threadName);
            // A host named in the thread name outranks every stack frame and is reported as a
            // backend.
            if (extractedHost != null) {
                return new CallOrigin(extractedHost, Type.Backend);
            }

            // Later backend or frontend frames overwrite earlier ones, so the last match in list
            // order wins. Only the first user-code frame is kept.
            for (String stackLine: stackLines) {
                if (!StringUtil.isValid(stackLine))
                    continue;

                stackLine = stackLine.trim();
                String lowerCaseStackLine = stackLine.toLowerCase();

                // The class name is taken from the lower-cased line, so every prefix and "dao"
                // test below is case-insensitive. The original-case line is kept for method
                // extraction.
                String className = ThreadUtil.getClassName(lowerCaseStackLine);
                if (!StringUtil.isValid(className)) {
                    continue;
                }
                className = className.trim();
                boolean isStandardLibraryLine = false;

                // Backend detection runs before the standard-library filter. This matters because
                // some backend prefixes (for example "sun.rmi.") also fall under an ignored prefix
                // ("sun."), and would otherwise be skipped.
                Backend db = Backend.isBackend(className);
                if (db != null) {
                    backend = db;
                    continue;
                }

                Frontend fe = Frontend.isFrontend(className);
                if (fe != null) {
                    frontend = fe;
                    continue;
                }

                if (isStandardLibraryLine(className)) {
                    continue;
                }
                // The first non-library class whose name contains "dao" ends the scan at once.
                // Frames after it are never examined, even for backend or frontend detection.
                if (dao == null && className.contains("dao")) {
                    dao = stackLine;
                    break;
                }

                // The ignorable substrings are matched against the whole lower-cased line, method
                // name included, not just the class.
                if (shouldIgnoreClass(lowerCaseStackLine)) {
                    continue;
                }

                // User code
                if (firstUserCode == null) {
                    firstUserCode = ThreadUtil.getMethodName(stackLine, isForcedFormat);
                }

            }

            // Preference order: DAO frame, then first user-code frame, then backend, then
            // frontend; null when none was found.
            if (dao != null) {
                return new CallOrigin(ThreadUtil.getMethodName(dao, isForcedFormat), Type.DAO);
            }

            if (firstUserCode != null) {
                return new CallOrigin(firstUserCode, Type.userCode);
            }

            if (backend != null) {
                return new CallOrigin(backend.displayText(), Type.Backend);
            }

            if (frontend != null) {
                return new CallOrigin(frontend.displayText(), Type.Frontend);
            }

        } catch(Exception e) {
            // Any failure while parsing frames is logged and treated as "no origin" instead of
            // propagating.
            s_logger.error("Failed to find external call originator: " + ExceptionUtil.getDetails(e));
            return null;
        }
        return null;
    }

    /**
     * Returns a dotted token from the thread name that looks like a host, or null. Splitting is on
     * single spaces, so consecutive spaces produce empty tokens, which are skipped below.
     */
    protected static String extractHostFromThreadName(String threadName) {
        try {
            if (!StringUtil.isValid(threadName)) {
                return null;
            }

            String[] tokens = threadName.split(" ");

            if (tokens.length > 1) {
                // Specific handling for OkHttp
                // Example threadName OkHttp google.com
                if (tokens[0].equalsIgnoreCase("OkHttp")) {
                    // For names starting with "OkHttp", the second token is accepted as soon as it
                    // contains a dot, without the host check used below. For example, "OkHttp a.b"
                    // yields "a.b".
                    String potentialHost = tokens[1].trim();
                    if (isPotentialHostname(potentialHost)) {
                        return potentialHost;
                    }
                }
            }

            // General handling for other cases
            for (String token : tokens) {
                token = token.trim();
                // Every other dotted token must also pass IPAddressDetective.isHost. The first
                // token that passes is returned.
                if (!token.isEmpty() && isPotentialHostname(token)) {
                    if (IPAddressDetective.isHost(token)) {
                        return token;
                    }
                }
            }

            return null;
        } catch (Exception e) {
            s_logger.error("Failed in extractHostFromThreadName: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * A cheap pre-filter: the text must contain a dot and no space. Tokens produced by split(" ")
     * never contain a space.
     */
    private static boolean isPotentialHostname(String text) {
        return text.contains(".") && !text.contains(" ");
    }

    /**
     * Plain substring test: a line containing "http" anywhere, for example, counts as ignorable.
     */
    private static boolean shouldIgnoreClass(String stackLine) {
        for (String ignoreClass: IGNORABLES) {
            if (stackLine.contains(ignoreClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefix test on the class name. Entries without a trailing dot, such as
     * "org.springframework", also match longer package names that begin with the same text.
     */
    private static boolean isStandardLibraryLine(String className) {
        for (String prefix : IGNORE_LIB_PREFIXES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
