/*
 * Loads log error rules from log-error-settings.json or from a JSON string and runs
 * RuleBasedLogErrorFinder.isErrorsFound over log lines. The first test checks global and per-app
 * rules, case-sensitive matching and the reasons set; the second shows that a trending rule fires
 * only when enough matches fall within its time window, with its earlier matches kept in the
 * log-error DAO between calls.
 */
package io.cyrizo.errorrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.test.TestDatabases;
import com.renvalor.ycrash.json.LoadJsonFile;

import io.cyrizo.dao.logerror.LogErrorDAOFactory;
import io.cyrizo.entity.rule.Capture360Data;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Rules from log-error-settings.json against a log; a trending rule counting its matches stored in
 * the embedded H2 database.
 */
class RuleBasedLogErrorFinderTest {

	/**
	 * The settings file sits in the upload folder and is deleted around every test.
	 */
	private static final Path SETTINGS_JSON = TestDatabases.UPLOAD_DIR.resolve(LogErrorRuleSettings.LOG_ERROR_SETTINGS_JSON);

	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
		Files.deleteIfExists(SETTINGS_JSON);
		// Stored log errors are cleared before and after every test, so the trending count starts
		// from zero.
		LogErrorDAOFactory.getLogErrorDAO().delete();
	}

	@Test
	void findsTheLinesThatTheGlobalAndTheAppRulesMatch() throws Exception {
		// The global rule matches OutOfMemoryError for any app; the rule for app shop needs both
		// patterns, case-sensitive.
		Files.writeString(SETTINGS_JSON, "{\"globalSettings\": [{\"matchPatterns\": [\"OutOfMemoryError\"]}],"
				+ " \"appSettings\": [{\"appName\": \"shop\", \"logRules\": [{\"matchPatterns\": [\"Connection refused\", \"at com.shop\"], \"matchCriteria\": \"CASE_SENSITIVE\"}]}]}");
		Capture360Data rules = LogErrorRuleSettings.loadSettings();
		Set<String> reasons = new HashSet<>();

		// App bank gets only the global rule, and the matched pattern is added to reasons.
		assertTrue(RuleBasedLogErrorFinder.isErrorsFound(List.of("INFO started", "java.lang.OutOfMemoryError: Java heap space"), rules, "org", "bank", "app.log", reasons));
		assertEquals(Set.of("OutOfMemoryError"), reasons);
		List<String> log = List.of("ERROR Connection refused", "\tat com.shop.Cart.save(Cart.java:10)");
		assertTrue(RuleBasedLogErrorFinder.isErrorsFound(log, rules, "org", "shop", "app.log", new HashSet<>()));
		// The same log for bank finds nothing, since the shop rule applies only to shop.
		assertFalse(RuleBasedLogErrorFinder.isErrorsFound(log, rules, "org", "bank", "app.log", new HashSet<>()));
		// Lower-case connection fails the case-sensitive pattern.
		assertFalse(RuleBasedLogErrorFinder.isErrorsFound(List.of("ERROR connection refused", "\tat com.shop.Cart.save(Cart.java:10)"), rules, "org", "shop", "app.log", new HashSet<>()));
		// Only the first line of the rule matches: no reason is given.
		reasons.clear();
		assertFalse(RuleBasedLogErrorFinder.isErrorsFound(List.of("ERROR Connection refused", "INFO retrying"), rules, "org", "shop", "app.log", reasons));
		assertEquals(Set.of(), reasons);
	}

	@Test
	void trendingRuleFiresOnlyWhenItsCountIsReachedWithinTheWindow() {
		Capture360Data rules = LoadJsonFile.getJsonSettings(Capture360Data.class,
				"{\"globalSettings\": [{\"matchPatterns\": [\"refused\"], \"count\": 3, \"timeWindow\": \"1m\"}]}");

		// Two matches, at 10:00:00 and 10:00:40, are below the count of 3.
		assertFalse(find(rules, "2024-01-15 10:00:00,000 ERROR refused", "2024-01-15 10:00:20,000 INFO ok", "2024-01-15 10:00:40,000 ERROR refused"));
		// The match at 10:00:00 has left the window that ends at 10:01:10.
		assertFalse(find(rules, "2024-01-15 10:01:10,000 ERROR refused"));
		// The window that ends at 10:01:20 starts at 10:00:20 and holds the matches at 10:00:40,
		// 10:01:10 and 10:01:20, which makes 3.
		assertTrue(find(rules, "2024-01-15 10:01:20,000 ERROR refused"));
	}

	/**
	 * Every call uses app shop and app.log, so the matches of successive calls count toward the
	 * same rule.
	 */
	private static boolean find(Capture360Data rules, String... lines) {
		return RuleBasedLogErrorFinder.isErrorsFound(List.of(lines), rules, "org", "shop", "app.log", new HashSet<>());
	}
}
