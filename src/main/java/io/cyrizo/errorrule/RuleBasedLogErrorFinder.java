/*
 * Decides whether a batch of log lines should raise an incident by testing the global rules first,
 * then the rules of the named application. Each rule slides a window as long as its pattern list
 * over the lines. A non-trending rule fires on its first matching window. A trending rule records
 * every matching window through the log-error DAO, then fires if any recorded occurrence reaches
 * the rule's count within its time window. One LogParserShell is shared by all rules in a call,
 * and the patterns of every fully matching window are added to the caller's reason set.
 */
package io.cyrizo.errorrule;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.applog.LogError;

import io.cyrizo.dao.logerror.LogErrorDAO;
import io.cyrizo.dao.logerror.LogErrorDAOFactory;
import io.cyrizo.entity.rule.ApplicationErrorRules;
import io.cyrizo.entity.rule.Capture360Data;
import io.cyrizo.entity.rule.LogErrorRule;
import io.cyrizo.parser.ILogParser;
import io.cyrizo.search.MatchCriteria;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuleBasedLogErrorFinder {
    private static final Logger s_logger = LogManager.getLogger(RuleBasedLogErrorFinder.class);

    /**
     * Global rules short-circuit: application rules are only tried when no global rule fires.
     * appLogReasons can gain entries even when false is returned, because a trending rule's
     * windows may match without reaching the count.
     */
    public static boolean isErrorsFound(List<String> logLines, Capture360Data capture360Rules, String orgName, String appName, String logFileName, Set<String> appLogReasons) {
        LogParserShell logParserShell = new LogParserShell();
        if (capture360Rules.getGlobalSettings() != null) {
            if (checkRules(logLines, capture360Rules.getGlobalSettings(), orgName, appName, logFileName, appLogReasons, logParserShell)) {
                return Boolean.TRUE;
            }
        }

        ApplicationErrorRules appRules = getAppRules(capture360Rules, appName);
        if (appRules != null) {
            if (checkRules(logLines, appRules.getLogRules(), orgName, appName, logFileName, appLogReasons, logParserShell)) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * inputs will be log-rules (global or application specific)
     * for each log-rule does isRuleMatch if true returns true
     */
    private static boolean checkRules(List<String> logLines, List<LogErrorRule> rules, String orgName, String appName, String logFileName, Set<String> appLogReasons, LogParserShell logParserShell) {
        // Rules are tried in list order, and the first one that fires stops the scan.
        for (LogErrorRule rule : rules) {
            if (isRuleMatch(logLines, rule, orgName,appName,logFileName, appLogReasons, logParserShell)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Looks up the application by exact, case-sensitive name and returns the first entry that
     * matches, or null when there are no app settings or no name matches.
     */
    private static ApplicationErrorRules getAppRules(Capture360Data capture360Rules, String appName){
        if (capture360Rules.getAppSettings() == null  || capture360Rules.getAppSettings().size() == 0)
            return null;
        //for each app rule check if appName matches rule and return app Rule
        for (ApplicationErrorRules appRule : capture360Rules.getAppSettings()) {
            if (appName.equals(appRule.getAppName())) {
                return appRule;
            }
        }
        return null;
    }

    private static boolean isRuleMatch(List<String> logLines, LogErrorRule rule, String orgName, String appName, String logFileName, Set<String> appLogReasons, LogParserShell logParserShell) {
        List<String> matchPatterns = rule.getMatchPatterns();
        MatchCriteria matchCriteria = rule.getMatchCriteria();
        List<LogError> matchingLogErrors = new ArrayList<>();

        // Windows start at every offset where the patterns still fit. For example, 10 lines and 3
        // patterns give offsets 0 to 7, which is 8 windows. If there are more patterns than lines,
        // the bound is negative and no window is tried.
        for (int i = 0 ; i <= logLines.size() - matchPatterns.size() ; i++) {
            List<String> logLinesToMatch = logLines.subList(i, i + matchPatterns.size());
            if (isSubListMatch(logLinesToMatch, matchPatterns, matchCriteria, appLogReasons)) {
                if(!rule.isTrendingRule()) {
                    s_logger.info("it didnt matches the log error so it should not report the incident");
                    return Boolean.TRUE;
                } else {
                    // insertLogError can return null, and that entry is still added.
                    // isTrendingRuleMatch then catches the resulting exception and treats the
                    // entry as not matching.
                    LogError logError = insertLogError(logParserShell, logLines, logLinesToMatch, rule, orgName, appName, logFileName);
                    matchingLogErrors.add(logError);
                }
            }
        }

        // Reverse the order of the matches before checking them against the trending rule
        Collections.reverse(matchingLogErrors);

        // After the reverse, the latest window is checked first, and the first occurrence that
        // meets the threshold ends the scan.
        for(LogError logError : matchingLogErrors){
            if(isTrendingRuleMatch(rule, logError)) {
                s_logger.info("it matches the log error so it should report the incident");
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * gets the cached log parser for logLines and the timestamp of the first matched line
     * get dao instance
     * insert into dao(orgName, appName, logFileName, matchPattern, logLinesToMatch)
     */

    private static LogError insertLogError(LogParserShell logParserShell, List<String> logLines, List<String> logLinesToMatch, LogErrorRule rule, String orgName, String appName, String logFileName){
        try {

            // The shell is given the whole batch, not just the window. With no parser, no record
            // is written and the window cannot count towards the trend.
            ILogParser logParser = logParserShell.getCachedLogParser(logLines);
            s_logger.info("Controller came to insertLogError");
            if (logParser == null) {
                s_logger.info("logparser is null");
                return null;
            }

            LogErrorDAO dao = LogErrorDAOFactory.getLogErrorDAO();
            s_logger.info("dao is:" +dao.getClass());
            // The occurrence time is taken from the first line of the window only. A line without
            // a readable timestamp makes the window count for nothing.
            LocalDateTime occuranceTime = logParser.getTimeStamp(logLinesToMatch.get(0));
            if (occuranceTime == null) {
                s_logger.info("occuranceTime is null");
                return null;
            }
            String matchPattern = convertToSingleLine(rule.getMatchPatterns());
            String singleLogLine = convertToSingleLine(logLinesToMatch);
            LogError logError = new LogError(orgName, appName, logFileName, matchPattern, singleLogLine,occuranceTime);
            s_logger.info("logError:"+logError.getOrg());
            dao.insertIfNotExist(logError);
            return logError;
        } catch (Exception e) {
            // Any failure is logged and turned into a null result, so one bad window does not stop
            // the scan.
            s_logger.error("Failed in insertLogErrorCount: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    private static boolean isTrendingRuleMatch(LogErrorRule rule, LogError logError){
        try {
            LogErrorDAO dao = LogErrorDAOFactory.getLogErrorDAO();
            // Counts stored occurrences in the window that ends at this occurrence. For example,
            // an occurrence at 12:00:30 with a 60-second window scans from 11:59:30 to 12:00:30,
            // and a rule count of 3 fires if at least 3 rows fall in that range.
            LocalDateTime scanStartTime = logError.getOccurredAt().minusSeconds(rule.getTimeWindowInSeconds());

            int actualOccuranceCount = dao.selectCount(logError.getOrg(), logError.getApp(), logError.getLogFile(),
                    logError.getMatchPattern(), scanStartTime, logError.getOccurredAt());

            return actualOccuranceCount >= rule.getCount();
        } catch (Exception e) {
            s_logger.error("Failed in isTrendingRuleMatch: " + ExceptionUtil.getDetails(e));
        }

        return false;
    }

    /**
     * Joins at most the first five entries with "-$-". For example, ["a","b"] gives "a-$-b", seven
     * lines keep only the first five, and an empty list gives an empty string.
     */
    protected static String convertToSingleLine(List<String> logLinesToMatch) {
        if (logLinesToMatch == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int size = Math.min(logLinesToMatch.size(), 5);
        for (int i = 0; i < size; i++) {
            result.append(logLinesToMatch.get(i));
            if (i < size - 1) {
                result.append("-$-");
            }
        }
        return result.toString();
    }

    private static boolean isSubListMatch(List<String> subList, List<String> matchPatterns, MatchCriteria matchCriteria, Set<String> appLogReasons) {
        // A missing criterion falls back to NONE rather than rejecting the rule.
        if (matchCriteria==null) {
            s_logger.info("Matchcriteria is none");
            matchCriteria = MatchCriteria.NONE;
        }
        // Line i of the window is compared only with pattern i, and the first mismatch rejects the
        // whole window. The caller guarantees that the window and the pattern list are the same
        // length.
        for(int i=0; i< subList.size(); i++) {
            if (!MatchCriteria.isMatch(subList.get(i), matchPatterns.get(i), matchCriteria))
                return Boolean.FALSE;
        }
        //For root casue, only of a window that matches every pattern
        appLogReasons.addAll(matchPatterns);
        return Boolean.TRUE;
    }
}
