package com.renvalor.test;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.renvalor.framework.notification.EmailConfig;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * GreenMail's SMTP server on 127.0.0.1, and the mail settings that point the program at it.
 */
public final class TestMail {

	private TestMail() {
	}

	/** On a free port; register it with @RegisterExtension. */
	public static GreenMailExtension server() {
		return new GreenMailExtension(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
	}

	/** Writes email.xml for the server into the test upload folder. */
	public static void useServer(GreenMailExtension greenMail) throws Exception {
		Properties properties = new Properties();
		properties.setProperty(EmailConfig.SMTP_HOST, "127.0.0.1");
		properties.setProperty(EmailConfig.SMTP_PORT, String.valueOf(greenMail.getSmtp().getPort()));
		try (OutputStream out = Files.newOutputStream(TestDatabases.UPLOAD_DIR.resolve(EmailConfig.EMAIL_PROPERTIES))) {
			properties.storeToXML(out, null);
		}
	}
}
