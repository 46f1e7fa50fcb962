/*
 * Runs the GC and thread-dump follow-up managers against MariaDB and GreenMail. Each test seeds
 * users with ids above 9000 and their reports with an upload time inside the first mail's window,
 * then calls runFocusedMarketing and checks the mails, the fm rows and the distributed_lock row.
 * The lock tests show a fresh lock held by another JVM stopping a run and a stale one being taken
 * over. The last test shows an interrupted run ending while mails are still queued.
 */
package com.renvalor.framework.fm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.test.TestDatabases;
import com.renvalor.test.TestMail;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * A run of each follow-up manager over reports in MariaDB: one mail per user to GreenMail, the
 * mails recorded in fm, the summary to the team.
 */
class FMManagerTest {

	/**
	 * One GreenMail server serves the whole class; TestMail.useServer points the mail settings at
	 * it in each setUp.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = TestMail.server();

	/**
	 * Fixed once, so the upload times and every run share one reference time.
	 */
	private static final LocalDateTime RUN_TIME = LocalDateTime.now();
	/** Five minutes inside the first mail's window. */
	private static final String UPLOADED = "'" + Timestamp.valueOf(RUN_TIME.minus(FMEmailSequence.FIRST.getDelay()).minusMinutes(5)) + "'";

	@BeforeEach
	void setUp() throws Exception {
		TestDatabases.reset();
		TestDatabases.useMariaDB();
		TestMail.useServer(greenMail);
		// Only rows with user ids above 9000 are removed, and the whole lock table is cleared so
		// that each run can take the lock.
		sql("DELETE FROM user WHERE user_id > 9000", "DELETE FROM gc_report WHERE user_id > 9000",
				"DELETE FROM ft_report WHERE user_id > 9000", "DELETE FROM fm WHERE user_id > 9000", "DELETE FROM distributed_lock",
				"INSERT INTO user (user_id, name, email, user_type, ft_user_type, fm_subscribe) VALUES "
						+ "(9001, 'Ann', 'ann@a.example', 'BASIC', 'PREMIUM', TRUE), (9002, 'Bob', 'bob@b.example', 'PREMIUM', 'BASIC', TRUE), "
						+ "(9003, 'Cy', 'cy@c.example', 'BASIC', 'BASIC', TRUE)");
	}

	@AfterEach
	void tearDown() throws Exception {
		TestDatabases.reset();
	}

	@Test
	void gcRunMailsEachUserTheirMostSeriousReport() throws Exception {
		// Ann has two reports, and Cy's only problem is Over Allocated Memory.
		sql("INSERT INTO gc_report (user_id, o_file_name, report_type, problems, is_fm, uploaded_date) VALUES "
				+ "(9001, 'ann1.log', 'WEB', 'Poor GC Throughput, Memory Leak', TRUE, " + UPLOADED + "), "
				+ "(9001, 'ann2.log', 'WEB', 'Over Allocated Memory', TRUE, " + UPLOADED + "), "
				+ "(9002, 'bob.log', 'WEB', 'Long GC Pauses', TRUE, " + UPLOADED + "), "
				+ "(9003, 'cy.log', 'WEB', 'Over Allocated Memory', TRUE, " + UPLOADED + ")");

		new FMGCManager().runFocusedMarketing(RUN_TIME);

		// Ann gets one mail, and it names Memory Leak from ann1.log rather than a problem from her
		// other report.
		assertEquals("Your GC Log ann1.log shows Memory Leak", greenMail.getReceivedMessagesForDomain("a.example")[0].getSubject());
		// Bob, PREMIUM for GC, gets a body that mentions the architects.
		assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessagesForDomain("b.example")[0]).contains("our architects"));
		// Cy gets no mail but is listed in the team summary as a low-priority address.
		assertEquals(0, greenMail.getReceivedMessagesForDomain("c.example").length);
		// The summary goes to the vendor.example domain, with two successful mails.
		String summary = GreenMailUtil.getBody(greenMail.getReceivedMessagesForDomain("vendor.example")[0]);
		assertTrue(summary.contains("Successful emails: 2") && summary.contains("Low Priority email addresses:\r\ncy@c.example"), summary);
		assertEquals("9001 SENT, 9002 SENT", select("SELECT CONCAT(user_id, ' ', status) FROM fm WHERE user_id > 9000 ORDER BY user_id"));
		// The lock stays for the run, so a JVM whose timer fires later for the same run skips it.
		assertEquals(thisJVM(), select("SELECT locked_by FROM distributed_lock"));
	}

	@Test
	void gcMailTellsTheConsequenceOfTheProblem() throws Exception {
		sql("INSERT INTO gc_report (user_id, o_file_name, report_type, problems, is_fm, uploaded_date) VALUES "
				+ "(9003, 'cy.log', 'WEB', 'Poor GC Throughput, Long GC Pauses', TRUE, " + UPLOADED + ")");

		new FMGCManager().runFocusedMarketing(RUN_TIME);

		// The body of Cy's mail is read as a String.
		String body = (String) greenMail.getReceivedMessagesForDomain("c.example")[0].getContent();
		// With two problems, the mail carries the consequence text of Long GC Pauses.
		assertTrue(body.contains(FMConsequence.LONG_GC_PAUSES.getConsequence()), body);
	}

	@Test
	void threadDumpRunReadsTheFTReports() throws Exception {
		// Thread-dump reports carry a problem count and side effects, not problem names.
		sql("INSERT INTO ft_report (user_id, o_file_name, file_path, report_type, problems, side_effects, is_fm, uploaded_date) VALUES "
				+ "(9001, 'ann.txt', '/ann', 'WEB', 2, 'Threads are blocked', TRUE, " + UPLOADED + ")");

		new FMFTManager().runFocusedMarketing(RUN_TIME);

		assertEquals("Your thread dump ann.txt shows problems", greenMail.getReceivedMessagesForDomain("a.example")[0].getSubject());
		assertEquals("9001 SENT", select("SELECT CONCAT(user_id, ' ', status) FROM fm WHERE user_id > 9000"));
	}

	@Test
	void runSkipsWhileAnotherJVMHoldsTheLock() throws Exception {
		// Another JVM's lock, taken just now, is present before the run.
		sql("INSERT INTO gc_report (user_id, o_file_name, report_type, problems, is_fm, uploaded_date) VALUES "
				+ "(9001, 'ann.log', 'WEB', 'Memory Leak', TRUE, " + UPLOADED + ")",
				"INSERT INTO distributed_lock (id, lock_name, locked_by, locked_at) VALUES (1, 'FM', 'JVM-other', NOW())");

		new FMGCManager().runFocusedMarketing(RUN_TIME);

		// The run sends nothing and leaves the other JVM's lock as it is.
		assertEquals(0, greenMail.getReceivedMessages().length);
		assertEquals("JVM-other", select("SELECT locked_by FROM distributed_lock"));

		// The lock of a JVM that stopped before its next run is stale and is taken.
		sql("UPDATE distributed_lock SET locked_at = NOW() - INTERVAL 1 HOUR");
		new FMGCManager().runFocusedMarketing(RUN_TIME);

		// The second run takes the lock and sends Ann's mail.
		assertEquals(thisJVM(), select("SELECT locked_by FROM distributed_lock"));
		assertEquals("Your GC Log ann.log shows Memory Leak", greenMail.getReceivedMessagesForDomain("a.example")[0].getSubject());
	}

	@Test
	void interruptedRunEndsThoughQueuedMailsNeverStarted() throws Exception {
		// Twelve users, each with one report, give twelve mails to send.
		for (int userId = 9011; userId <= 9022; userId++) {
			sql("INSERT INTO user (user_id, name, email, user_type, ft_user_type, fm_subscribe) VALUES (" + userId + ", 'U', 'u" + userId + "@u.example', 'BASIC', 'BASIC', TRUE)",
					"INSERT INTO gc_report (user_id, o_file_name, report_type, problems, is_fm, uploaded_date) VALUES (" + userId + ", 'u.log', 'WEB', 'Memory Leak', TRUE, " + UPLOADED + ")");
		}
		// An SMTP server that never answers keeps the 10 pool threads busy; the other 2 mails wait in the queue.
		try (ServerSocket smtp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// accept gives up after 30 seconds, so the test fails instead of hanging.
			smtp.setSoTimeout(30_000);
			Properties properties = new Properties();
			properties.setProperty(EmailConfig.SMTP_HOST, "127.0.0.1");
			properties.setProperty(EmailConfig.SMTP_PORT, String.valueOf(smtp.getLocalPort()));
			// The SMTP host and port go into the email properties file in the test upload
			// directory, replacing GreenMail for this run.
			try (OutputStream out = Files.newOutputStream(TestDatabases.UPLOAD_DIR.resolve(EmailConfig.EMAIL_PROPERTIES))) {
				properties.storeToXML(out, null);
			}
			Thread run = new Thread(() -> {
				// The run starts with its interrupt flag already set.
				Thread.currentThread().interrupt();
				new FMGCManager().runFocusedMarketing(RUN_TIME);
			});
			run.setDaemon(true);
			run.start();
			List<Socket> connections = new ArrayList<>();
			// Ten accepted connections mean that every pool thread is blocked on the silent
			// server.
			while (connections.size() < 10) {
				connections.add(smtp.accept());
			}
			for (Socket connection : connections) {
				// Closing the sockets makes the blocked sends fail, which frees the pool threads.
				connection.close();
			}
			smtp.close();
			run.join(30_000);
			// The run must end within 30 seconds, even with the two queued mails never started.
			assertFalse(run.isAlive());
		}
	}

	/** The lock holder's name of this JVM. */
	private static String thisJVM() throws Exception {
		return "JVM-" + InetAddress.getLocalHost().getHostName();
	}

	private static void sql(String... statements) throws Exception {
		// All statements run in order on one connection and one Statement.
		try (Connection connection = JDBCConnector.getConnection(); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	/** The first column of the rows, joined with ", ". */
	private static String select(String query) throws Exception {
		StringBuilder values = new StringBuilder();
		try (Connection connection = JDBCConnector.getConnection(); ResultSet rs = connection.createStatement().executeQuery(query)) {
			while (rs.next()) {
				// The separator goes only before the second and later values; no rows give an
				// empty string.
				values.append(values.length() > 0 ? ", " : "").append(rs.getString(1));
			}
		}
		return values.toString();
	}
}
