/*
 * Runs the daily sales report end to end against MariaDB and a GreenMail server. The test first
 * shows that the quote table can be cleared only once the test flag is set. It then seeds one NEW
 * quote and runs the report twice: the first mail lists that quote, and the second finds none
 * because the quote now reads back as REPORTED. setUp and tearDown both reset the databases, so no
 * quote rows carry over between tests.
 */
package com.renvalor.framework.fm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.renvalor.common.dao.QuoteDAO;
import com.renvalor.common.entity.QuoteData;
import com.renvalor.common.entity.Status;
import com.renvalor.test.TestDatabases;
import com.renvalor.test.TestMail;
import com.renvalor.util.TContext;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * A quote stored in MariaDB is mailed to sales once, then read back as reported.
 */
class DailySalesReportTest {

	/**
	 * Static, so one mail server serves the class; useServer in setUp points the mailer at it
	 * before each test.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = TestMail.server();

	private final QuoteDAO quoteDAO = new QuoteDAO();

	@BeforeEach
	void setUp() throws Exception {
		TestDatabases.reset();
		TestDatabases.useMariaDB();
		TestMail.useServer(greenMail);
	}

	@AfterEach
	void tearDown() throws Exception {
		// The test puts IS_TEST into TContext itself; clearing it here keeps the flag from
		// reaching later tests.
		TContext.clear();
		TestDatabases.reset();
	}

	@Test
	void newQuotesAreMailedToSalesOnce() throws Exception {
		// Without IS_TEST, delete refuses with IllegalStateException, so the flag set on the next
		// line is what allows wiping the quote table.
		assertThrows(IllegalStateException.class, quoteDAO::delete);
		TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
		quoteDAO.delete();
		quoteDAO.insert("Ann", "ann@a.example", "For 5 teams", "India", Status.NEW.name(), "yCrash", "123", "Acme", "50", "2");

		// Two runs in a row: the second must mail a report counting zero new quotes, which shows
		// the first run moved the quote out of NEW.
		new DailySalesReport().sendReport();
		new DailySalesReport().sendReport();

		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals("sales@vendor.example", mails[0].getAllRecipients()[0].toString());
		String report = GreenMailUtil.getBody(mails[0]);
		// The report body uses CRLF line breaks, so the expected text joins its two lines with
		// \r\n.
		assertTrue(report.contains("Ann <ann@a.example>, Acme, India, phone: 123\r\nProduct: yCrash, users: 50, REST API calls: 2"), report);
		assertTrue(GreenMailUtil.getBody(mails[1]).startsWith("New quote requests: 0"));
		QuoteData quote = quoteDAO.selectAllByStatus(Status.REPORTED.name()).get(0);
		assertEquals(Status.REPORTED, quoteDAO.selectById(quote.getId()).getStatus());
		assertEquals("For 5 teams", quote.getComments());
	}
}
