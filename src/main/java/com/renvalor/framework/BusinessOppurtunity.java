/*
 * Lists the GC problem categories the analyser can flag, each with a label and, for some, a
 * recommendation link. It also holds shared marketing and notice strings for the report pages.
 * findBusinessOpportunity turns a detected GCProblemType into one of these constants. logMessage
 * and widget then render it for logs and HTML, with widget adding a request-specific query
 * parameter. The locale-dependent marketing strings are computed once, when the enum class is
 * initialised.
 */
package com.renvalor.framework;

import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.ThreadContext;

public enum BusinessOppurtunity {


    /**
     * Three-argument constants carry a link label and a relative page path; widget renders these
     * as a button.
     */
    MEMORY_LEAK("Memory leak", "resolve memory leak", "./gc-recommendations/memory-leak-solution.jsp"),
    MEMORY_LEAK_METASPACE("MetaSpace Region Memory leak", "resolve metaspace memory leak",
            "./gc-recommendations/metaspace-memory-leak-solution.jsp"),
    OVER_ALLOCATED_MEMORY("Over Allocated Memory", "reduce heap size", "./gc-recommendations/reduce-heap-size.jsp"),
    CONSECUTIVE_FULL_GC("Consecutive Full GCs", 
                        "resolve consecutive Full GCs", "./gc-recommendations/consecutive-full-gc-solution.jsp"),
    POOR_THROUGHPUT("Poor Throughput", "increase throughput", "./gc-recommendations/through-solution.jsp"),
    APP_WAITING_FOR_RESOURCES("App waiting for resources", 
                                "fix this problem", "./gc-recommendations/real-greater-user-and-sys-solution.jsp"),
    SYS_MORE_THAN_USER_TIME("System time more than user time", 
                            "reduce sys time", "./gc-recommendations/sys-greater-user-solution.jsp"),
    /**
     * Single-argument constants leave widgetText and widgetURL null, so widget returns an empty
     * string for them.
     */
    FREQUENT_METADATA_GC_THRESHOLD("Frequent Metadata GC Threshold"),
    EVACUATION_GC_THRESHOLD("Evacuation GC Threshold"),
    LONG_PAUSE("Long GC Pause(s)", "reduce long GC pause", "./gc-recommendations/long-pause-solution.jsp"),
    SAFE_POINT("Safe Point Threshold Exceeded", 
                "better understand safepoint", "./gc-recommendations/safe-point-solution.jsp"),
    ALLOCATION_STALL("Application Threads stalled (i.e. paused) to keep up with GC", 
                        "better understand Allocation Stalled", "./gc-recommendations/allocation-stall-solution.jsp"),
    STRING_DEDUPLICATION("-XX:+UseStringDeduplication may be passed for better performance"),
    USE_COMPRESSED_OOPS("-XX:+UseCompressedOops is not recommended"),
    GC_THREADS_LESS("-XX:ConcGCThreads or -XX:ParallelGCThreads count is quite low"),
    USE_GCLOG_FILE_ROTATION("-XX:+UseGCLogFileRotation is not recommended"),
    CMS_DEPRECATED("CMS GC is deprecated"),
    SYSTEM_GC("System GC is explicitly invoked"),
    LOWER_GEN_SIZE("Lower Genration size"),
    G1_GENERATIONAL_SPACE_CONFIGURED("G1 Generation space is configured"),
    MANY_METADATA_THRESHOLD("Too many metadata thresholds are triggered"),
    SESSION_DURATION_LIMITED("Session duration is limited"),
    FILE_SIZE_LARGE("Uploaded file is too large"),
    GC_THROUGHPUT_IMPROVEMENTS("GC Throughput can be improved"),
    IMPORTANT_G1_ARGUMENTS("Important G1 GC arguments"),
    IMPORTANT_ZGC_ARGUMENTS("Important ZGC arguments"),
    IMPORTANT_PARALLEL_GC_ARGUMENTS("Important Parallel GC arguments"),
    INITIAL_MAX_HEAP_SIZE_SAME_BENEFITS("Benefits of setting initial and maximum memory size to the same value");
    
    private String text;
    private String widgetText;
    private String widgetURL;
    
    public static final String BUSINESS_OPPURTUNITY = "Business Oppurtunity: ";
    public static final String CONTACT_US = HTMLGCReporter.newLine();
    public static final String REC_BUTTON_PREFIX = "<a target='_blank'  style='border-radius: 4px;font-weight:bold;' "
            + "role='button' href='";
    public static final String MARKETING_TEXT_CHINA = "reach out to us <a href=\"mailto:support@vendor.example\" "
            + "class=\"underline\">support@vendor.example</a>";
    public static final String MARKETING_TEXT_ENG = "purchase <a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>";

    public static final String FT_MARKETING_TEXT_ENG = "purchase <a href=\"ft-pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>";
    
    /**
     * Evaluated once at class initialisation, so the ChinaUtil.isChinese() result at first use is
     * fixed here. Call getMarketingText() for a per-call answer.
     */
    public static final String MARKETING_TEXT = getMarketingText();
    public static final String FT_MARKETING_TEXT = getFTMarketingText();
    /**
     * Static fields are set in textual order. This line must stay below MARKETING_TEXT, because
     * that value is computed at run time rather than being a compile-time constant.
     */
    public static final String PURCHASE_ENTERPRISE = "Please " + MARKETING_TEXT;

    public static final String FT_PURCHASE_ENTERPRISE = "Please " + FT_MARKETING_TEXT;

    public static final String RECOMMEND_ENTERPRISE = "We recommend you to " + MARKETING_TEXT;
    public static final String FILE_SIZE_TOO_LARGE = "File size is too large. We recommend:<br/>1. Break down the file "+ "in to "
    + "smaller files and upload once"+ " again<br/>2. ";

    /**
     * The free-report expiry notice followed by the purchase prompt; the FT_ variant below differs
     * only in using the FT_ marketing text.
     */
    public static final String REPORT_EXPIRED = ("Apologies. As we are offering this as a free service, reports "
            + "will expire after 30 days. ") + PURCHASE_ENTERPRISE;

    public static final String FT_REPORT_EXPIRED = ("Apologies. As we are offering this as a free service, reports "
    + "will expire after 30 days. ") + FT_PURCHASE_ENTERPRISE;
    
    
    /**
     * Used by entries that only need a label; the link fields stay null.
     */
    private BusinessOppurtunity(String text) {
        this.text = text;
    }

    private BusinessOppurtunity(String text, String widgetText, String widgetURL) {
        this.text = text;
        this.widgetText = widgetText;
        this.widgetURL = widgetURL;
    }
    
    /**
     * Reads the "FILE" key from the log4j ThreadContext of the current thread. If that key was
     * never put, the message ends in "null".
     */
    public String logMessage() {
        return BUSINESS_OPPURTUNITY + text + ", GC File:" + ThreadContext.get("FILE");
    }

    public String widget(HttpServletRequest request) {
        if (StringUtil.isValid(widgetURL)) {
            // The extra query parameter is added only when AppOffering.isYCrashReport accepts the
            // request. Otherwise the link is the bare relative path.
            String ycURLParam = AppOffering.isYCrashReport(request) ? "?" + ReportURL.ycParam(request) : "";
            return (" Read our recommendations to " + REC_BUTTON_PREFIX + widgetURL + ycURLParam + "'>" + widgetText
                    + "</a>");
        } else {
            return "";
        }
    }

    public String widgetURL() {
        return widgetURL;
    }

    public String widgetText() {
        return widgetText;
    }
    
    
    /**
     * Maps eleven problem types to constants; unlisted types fall through to null. A null
     * problemType throws NullPointerException, because switching on a null enum does so.
     */
    public static BusinessOppurtunity findBusinessOpportunity(GCProblemType problemType) {
        switch (problemType) {
            case MEMORY_LEAK:
                return MEMORY_LEAK;
            case METASPACE_MEMORY_LEAK:
                return MEMORY_LEAK_METASPACE;
            case CONS_FULL_GC:
                return CONSECUTIVE_FULL_GC;
            case LONG_PAUSE:
                return LONG_PAUSE;
            case THROUGHPUT_SUFFERING:
                return POOR_THROUGHPUT;
            case APP_WAITING_RESOURCES:
                return APP_WAITING_FOR_RESOURCES;
            case SYS_MORE_USER_TIME:
                return SYS_MORE_THAN_USER_TIME;
            case OVER_ALLOCATED_MEMORY:
                return OVER_ALLOCATED_MEMORY;
            case EVACUATION_FAILURE:
                return EVACUATION_GC_THRESHOLD;
            case SAFE_POINT_FAILURE:
                return SAFE_POINT;
            case ALLOCATION_STALL:
                return ALLOCATION_STALL;
        }
        
        // Callers must handle null, since many problem types, and many constants, have no mapping
        // here.
        return null;
    }

    public static String getMarketingText() {
        return ChinaUtil.isChinese() ? MARKETING_TEXT_CHINA : MARKETING_TEXT_ENG;
    }

    public static String getFTMarketingText() {
        return ChinaUtil.isChinese() ? MARKETING_TEXT_CHINA : FT_MARKETING_TEXT_ENG;
    }

}
