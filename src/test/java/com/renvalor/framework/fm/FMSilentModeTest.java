package com.renvalor.framework.fm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.renvalor.test.TestMail;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Silent mode, in a JVM of its own that sets FMSilentModeEmail to two addresses (pom.xml), since
 * FMManager reads it once: each gets the user's mail, with the user's address at its top.
 */
class FMSilentModeTest {

	@RegisterExtension
	static GreenMailExtension greenMail = TestMail.server();

	@Test
	void followUpMailGoesToTheSilentModeAddresses() throws Exception {
		TestMail.useServer(greenMail);

		assertTrue(EmailerTask.sendEmail("ann@a.example", "Body", "Subject", true));

		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals("qa1@vendor.example qa2@vendor.example", mails[0].getAllRecipients()[0] + " " + mails[1].getAllRecipients()[0]);
		assertEquals("ann@a.example<br/><br/>Body", GreenMailUtil.getBody(mails[1]));
		assertEquals(0, greenMail.getReceivedMessagesForDomain("a.example").length);
	}
}
