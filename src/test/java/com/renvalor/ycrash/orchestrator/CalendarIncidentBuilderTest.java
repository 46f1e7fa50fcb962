/*
 * Builds a cloud-edition heap dump incident for a new org and checks the result on disk and in
 * MariaDB. The test puts the org in the session and sets the upload parameters, then calls
 * uploadMetaDataNotes, createHDDetails and createIncidentHD in that order. It reads back the
 * metadata, notes, API response and analysis count from the incident folder, checks that a second
 * create reuses that folder, and finally checks and deletes the org's rows in yc_incidents_info
 * and yc_report.
 */
package com.renvalor.ycrash.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.entity.Org;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.test.TestDatabases;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.CloudUtil;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A heap dump upload of the cloud edition builds its org's incident: folder, files and rows in
 * the main database (MariaDB).
 */
class CalendarIncidentBuilderTest {

	/**
	 * The remainder of nanoTime by one billion fits in an int and gives each run its own org, so
	 * its folders and rows don't clash with earlier runs.
	 */
	private final int orgId = (int) (System.nanoTime() % 1_000_000_000);
	private final String ou = String.valueOf(orgId);
	private final Path ouDir = TestDatabases.UPLOAD_DIR.resolve(Path.of(StoreMan.INCIDENTS_DIR, ou));
	/**
	 * The trailing separator matters because HDMetaData is given this folder as a prefix for its
	 * files, such as hd-metadata.json.
	 */
	private final String eatDir = TestDatabases.UPLOAD_DIR.resolve("hd-" + ou) + File.separator;

	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
		// Both folders are deleted before and after each run, so files left by a failed run can't
		// satisfy the existence checks.
		FileUtils.deleteDirectory(ouDir.toFile());
		FileUtils.deleteDirectory(new File(eatDir));
	}

	@Test
	void heapDumpUploadBuildsAnIncident() throws Exception {
		TestDatabases.useMariaDB();
		// The system property selects the cloud offering, the edition this test is written for.
		System.setProperty(AppOfferingEnum.APP_OFFERING, AppOfferingEnum.YC_CLOUD.name());
		Org org = new Org();
		org.setOrgId(orgId);
		MockHttpServletRequest request = new MockHttpServletRequest();
		CloudUtil.setOrgInSession(org, request);
		request.setParameter("ts", "2024-03-05T10-15-30");
		request.setParameter("de", "web01");
		request.setParameter("app", "shop");
		HDMetaData hd = new HDMetaData("app.hprof", "no-such-key", null, eatDir, eatDir, true, true);

		CalendarIncidentBuilder.uploadMetaDataNotes(request, hd, 2, StoreMan.getInstance(request));
		CalendarIncidentBuilder.createHDDetails(hd, "{\"webReport\":\"r\"}", request, new MockHttpServletResponse());
		CalendarIncidentBuilder.createIncidentHD(hd, request, false, false, 2);

		// The incident path follows from the parameters: ts 2024-03-05T10-15-30 gives 2024/03/05,
		// then device web01, yc and the time 10-15-30.
		Path incident = ouDir.resolve(Path.of("2024", "03", "05", "web01", "yc", "10-15-30"));
		StoreMan storeMan = StoreMan.getLocalDisk();
		MetaData metaData = storeMan.readMetaData(incident.toString());
		assertEquals(List.of("shop", "web01"), List.of(metaData.getAppName(), metaData.getHostName()));
		Notes notes = storeMan.readNotes(incident.toString());
		assertEquals("app.hprof,Web Upload", notes.getTags());
		assertTrue(notes.isAppError());
		assertEquals("{\"webReport\":\"r\"}", Files.readString(incident.resolve("hd-api-response.json")));
		assertTrue(Files.exists(Path.of(eatDir, "hd-metadata.json")));
		// The count file sits in the month folder and holds one line, the analysis type HD and the
		// upload timestamp.
		assertEquals(List.of("HD,2024-03-05T10-15-30"), Files.readAllLines(ouDir.resolve(Path.of("2024", "03", "analysis-count.txt"))));
		// The same upload again reuses the incident.
		assertEquals(incident + File.separator, CalendarIncidentBuilder.create(request, new MockHttpServletResponse(), "again").toString());

		// The rows are checked in the main database through JDBCConnector, then deleted for this
		// ou only.
		try (Connection connection = JDBCConnector.getConnection()) {
			ResultSet incidents = connection.createStatement().executeQuery(
					"SELECT filepath, tags, is_problematic_incident FROM yc_incidents_info WHERE ou = '" + ou + "'");
			assertTrue(incidents.next());
			assertEquals(List.of(incident + File.separator, "app.hprof,Web Upload"), List.of(incidents.getString(1), incidents.getString(2)));
			assertTrue(incidents.getBoolean(3));
			ResultSet reports = connection.createStatement().executeQuery("SELECT host_name FROM yc_report WHERE ou = '" + ou + "'");
			assertTrue(reports.next());
			assertEquals("web01", reports.getString(1));
			for (String table : new String[] { "yc_incidents_info", "yc_report" }) {
				connection.createStatement().executeUpdate("DELETE FROM " + table + " WHERE ou = '" + ou + "'");
			}
		}
	}
}
