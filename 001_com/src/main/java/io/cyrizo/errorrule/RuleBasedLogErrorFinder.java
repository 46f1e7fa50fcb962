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
	 * Global rules are checked first, and app rules only when no global rule fires. The first
	 * matching rule returns true. appName must be non-null whenever app settings exist.
	 */
	public static boolean isErrorsFound(List<String> logLines, Capture360Data capture360Rules, String orgName,
			String appName, String logFileName, Set<String> appLogReasons) {
		LogParserShell logParserShell = new LogParserShell();
		if (capture360Rules.getGlobalSettings() != null && checkRules(logLines, capture360Rules.getGlobalSettings(),
				orgName, appName, logFileName, appLogReasons, logParserShell)) {
			return Boolean.TRUE;
		}

		// Only the first entry whose name equals appName is used, and later duplicates are
		// ignored.
		ApplicationErrorRules appRules = getAppRules(capture360Rules, appName);
		if (appRules == null) {
			return Boolean.FALSE;
		}

		return (checkRules(logLines, appRules.getLogRules(), orgName, appName, logFileName, appLogReasons,
				logParserShell));
	}
	private static boolean checkRules(List<String> logLines, List<LogErrorRule> rules, String orgName, String appName,
			String logFileName, Set<String> appLogReasons, LogParserShell logParserShell) {
		for (LogErrorRule rule : rules) {
			if (isRuleMatch(logLines, rule, orgName, appName, logFileName, appLogReasons, logParserShell)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	private static ApplicationErrorRules getAppRules(Capture360Data capture360Rules, String appName) {
		if (capture360Rules.getAppSettings() == null || capture360Rules.getAppSettings().size() == 0) {
			return null;
		}

		for (ApplicationErrorRules appRule : capture360Rules.getAppSettings()) {
			if (appName.equals(appRule.getAppName())) {
				return appRule;
			}
		}
		return null;
	}
	private static boolean isRuleMatch(List<String> logLines, LogErrorRule rule, String orgName, String appName,
			String logFileName, Set<String> appLogReasons, LogParserShell logParserShell) {
		List<String> matchPatterns = rule.getMatchPatterns();
		MatchCriteria matchCriteria = rule.getMatchCriteria();
		List<LogError> matchingLogErrors = new ArrayList<>();
		
		// This slides a window of matchPatterns.size() lines. For example, 10 lines and 3 patterns
		// give starts 0 to 7. With more patterns than lines the loop never runs. An empty pattern
		// list matches every window of size zero.
		for (int i = 0; i <= (logLines.size() - matchPatterns.size()); i++) {
			List<String> logLinesToMatch = logLines.subList(i, i + matchPatterns.size());
			if (! isSubListMatch(logLinesToMatch, matchPatterns, matchCriteria, appLogReasons)) {
				continue;
			}
			
			if (! rule.isTrendingRule()) {
				return Boolean.TRUE;
			}

			/*
			 * It is a trending rule. So every occurrence of the match is recorded, and later
			 * the occurrences in the configured time window are counted; if the count reaches
			 * the configured count, we flag the error to be raised.
			 */
			
			LogError logError = insertLogError(logParserShell, logLines, logLinesToMatch, rule, orgName, appName, logFileName);
			matchingLogErrors.add(logError); /* Note: one insert for every occurrence of match */
		}
		
		/*
		 * Now, see if the insert count crosses the threshold, starting from the latest
		 * record.
		 */
		Collections.reverse(matchingLogErrors);
		// Occurrences are tested latest first, and the first one whose window reaches the count
		// wins.
		for(LogError logError : matchingLogErrors) {
			if (isTrendingRuleMatch(rule, logError)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	private static LogError insertLogError(LogParserShell logParserShell, List<String> logLines, List<String> logLinesToMatch,
			LogErrorRule rule, String orgName, String appName, String logFileName) {
		try {
			ILogParser logParser = logParserShell.getCachedLogParser(logLines);
			if (logParser == null) {
				return null;
			}
			
			LogErrorDAO dao = LogErrorDAOFactory.getLogErrorDAO();
			// The occurrence time comes from the first line of the window. Without a readable
			// timestamp nothing is recorded.
			LocalDateTime occuranceTime = logParser.getTimeStamp(logLinesToMatch.get(0));
			if (occuranceTime == null) {
				return null;
			}
			
			// The joined pattern string is the key that selectCount later groups occurrences by.
			String matchPattern = convertToSingleLine(rule.getMatchPatterns());
			String singleLogLine = convertToSingleLine(logLinesToMatch);				
			LogError logError = new LogError(orgName, appName, logFileName, matchPattern, singleLogLine,
					occuranceTime);
			dao.insertIfNotExist(logError);
			
			return logError;
		} catch (Exception e) {
			s_logger.error("Failed in insertLogErrorCount: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}

	private static boolean isTrendingRuleMatch(LogErrorRule rule, LogError logError) {
		try {
			LogErrorDAO dao = LogErrorDAOFactory.getLogErrorDAO();
			// For example, an occurrence at 12:05:00 with a 300 second window counts records from
			// 12:00:00 to 12:05:00 inclusive.
			LocalDateTime scanStartTime = logError.getOccurredAt().minusSeconds(rule.getTimeWindowInSeconds());
			int actualOccuranceCount = dao.selectCount(logError.getOrg(), logError.getApp(), logError.getLogFile(),
					logError.getMatchPattern(), scanStartTime, logError.getOccurredAt());

			return actualOccuranceCount >= rule.getCount();
		} catch (Exception e) {
			s_logger.error("Failed in isTrendingRuleMatch: " + ExceptionUtil.getDetails(e));
			return false;
		}
	}
	protected static String convertToSingleLine(List<String> logLinesToMatch) {
		if (logLinesToMatch == null) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		// At most the first 5 lines are joined with "-$-", so ["a","b"] becomes "a-$-b", and lines
		// after the fifth are dropped.
		int size = Math.min(logLinesToMatch.size(), 5);
		for (int i = 0; i < size; i++) {
			result.append(logLinesToMatch.get(i));
			if (i < (size - 1)) {
				result.append("-$-");
			}
		}
		return result.toString();
	}
	private static boolean isSubListMatch(List<String> subList, List<String> matchPatterns,
			MatchCriteria matchCriteria, Set<String> appLogReasons) {
		// A rule without criteria falls back to a case-insensitive substring match.
		if (matchCriteria == null) {
			matchCriteria = MatchCriteria.NONE;
		}
		for (int i = 0; i < subList.size(); i++) {
			if (! MatchCriteria.isMatch(subList.get(i), matchPatterns.get(i), matchCriteria)) {
				return Boolean.FALSE;
			}
			// Patterns are added as each line matches, before the whole window is known to match.
			appLogReasons.add(matchPatterns.get(i));
		}
		return Boolean.TRUE;
	}
}
