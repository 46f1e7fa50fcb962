/*
 * Checks how Threshold values resolve for an app, then globally, then to defaults. The sources are
 * the settings JSON in the upload folder or, when the instance type property is set to dashboard,
 * the org's rows read through YCThresholdDAO. The org is taken from the session. reset runs before
 * and after each test and clears the property, the JSON file and the loader's init flag, so no
 * test sees another's source.
 */
package com.renvalor.entity.threshold;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.test.TestDatabases;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ThresholdLoader;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Thresholds of an app, else the global ones, else the defaults: from threshold-settings.json, or
 * on a dashboard instance from the org's ycc_threshold rows.
 */
class ThresholdTest {

	private static final Path SETTINGS_JSON = TestDatabases.UPLOAD_DIR.resolve(ThresholdLoader.THRESHOLD_SETTINGS_LOCATION);
	private static final int ORG_ID = 9101;

	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
		System.clearProperty(CloudUtil.INSTANCE_TYPE);
		Files.deleteIfExists(SETTINGS_JSON);
		ThresholdLoader.isInitComplete = Boolean.FALSE;
	}

	@Test
	void fromTheSettingsFile() throws Exception {
		Files.writeString(SETTINGS_JSON, "{\"globalSetting\": {\"gcMaxPauseTime\": 2, \"cpuPercentage\": 70},"
				+ " \"appsSetting\": [{\"app\": \"shop\", \"threshold\": {\"gcMaxPauseTime\": 1}}]}");
		MockHttpServletRequest request = new MockHttpServletRequest();

		// shop has its own pause limit of 1, and billing has no entry, so it falls to the global
		// 2.
		assertEquals(1f, Threshold.GC_MAX_PAUSE_TIME.value("shop", request));
		assertEquals(2f, Threshold.GC_MAX_PAUSE_TIME.value("billing", request));
		// A value the app's entry leaves out is the default, not the global one.
		assertEquals(80f, Threshold.APP_CPU_PERCENTAGE.value("shop", request));
		// The overload without an app reads the global value of 70.
		assertEquals(70f, Threshold.APP_CPU_PERCENTAGE.value(request));
	}

	@Test
	void withoutASettingsFileTheGenericErrorFlagIsOff() {
		// With no settings file, the flag reads FALSE rather than null.
		assertEquals(Boolean.FALSE, ThresholdLoader.isDeviceGenericErrorEnabled(null, new MockHttpServletRequest()));
	}

	@Test
	void fromTheOrgsRowsOnADashboard() throws Exception {
		TestDatabases.useMariaDB();
		System.setProperty(CloudUtil.INSTANCE_TYPE, CloudUtil.DASHBOARD);
		YCThresholdDAO dao = new YCThresholdDAO();
		// Rows left from an earlier run are deleted first, so the inserts below are the only rows
		// for this org.
		dao.deleteByOrgId(ORG_ID);
		// The org's row leaves its disk limit empty: that one is the default.
		dao.insert(ORG_ID, null, "3", "90", "70", "60", null, "25", "12", "75", "65", false);
		// The row with a null app is org-wide. The shop row sets only the pause limit.
		dao.insert(ORG_ID, "shop", "1", null, null, null, null, null, null, null, null, false);
		Org org = new Org();
		org.setOrgId(ORG_ID);
		MockHttpServletRequest request = new MockHttpServletRequest();
		CloudUtil.setOrgInSession(org, request);
		try {
			assertEquals(1f, Threshold.GC_MAX_PAUSE_TIME.value("shop", request));
			assertEquals(3f, Threshold.GC_MAX_PAUSE_TIME.value("billing", request));
			// shop's row leaves throughput empty, so it gets the default 95 and not the org-wide
			// 90.
			assertEquals(95f, Threshold.GC_THROUGHPUT_PERCENTAGE.value("shop", request));
			assertEquals(90f, Threshold.GC_THROUGHPUT_PERCENTAGE.value(request));
			assertEquals(80f, Threshold.DISK_PERCENTAGE.value(request));
		} finally {
			// The rows are removed even when an assertion fails.
			dao.deleteByOrgId(ORG_ID);
		}
	}
}
