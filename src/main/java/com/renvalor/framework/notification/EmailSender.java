/*
 * Builds each mail through newMessage, which opens a new session from the SMTP properties that
 * EmailConfig returns and sets the sender, the To list and the subject. Each send overload then
 * adds its body and passes the message to Transport.send. The plain-text overload sets a UTF-8
 * text body. The HTML overload also adds CC, Reply-To and BCC, each only when StringUtil.isValid
 * accepts it.
 */
package com.renvalor.framework.notification;

import com.renvalor.util.StringUtil;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends the program's mails through the SMTP server of EmailConfig. Each address argument may
 * list several addresses, comma-separated.
 */
public class EmailSender {

	/**
	 * A plain-text mail.
	 */
	public static void send(String from, String to, String subject, String content) throws MessagingException {
		MimeMessage message = newMessage(from, to, subject);
		// setText with a charset makes the body text/plain in UTF-8, so non-ASCII content
		// survives.
		message.setText(content, "UTF-8");
		Transport.send(message);
	}

	/**
	 * An HTML mail; cc, replyTo and bcc may be null.
	 */
	public static void send(String from, String to, String subject, String content, String cc, String replyTo, String bcc) throws MessagingException {
		MimeMessage message = newMessage(from, to, subject);
		// A value that fails isValid adds no header at all, instead of an empty one.
		if (StringUtil.isValid(cc)) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		if (StringUtil.isValid(replyTo)) {
			message.setReplyTo(InternetAddress.parse(replyTo));
		}
		if (StringUtil.isValid(bcc)) {
			message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		}
		// The charset is set explicitly so that non-ASCII HTML is read as UTF-8.
		message.setContent(content, "text/html; charset=UTF-8");
		Transport.send(message);
	}

	private static MimeMessage newMessage(String from, String to, String subject) throws MessagingException {
		// The SMTP properties are read again for every message.
		MimeMessage message = new MimeMessage(Session.getInstance(EmailConfig.smtpProperties()));
		message.setFrom(new InternetAddress(from));
		// parse splits a comma-separated list; a malformed address throws an AddressException,
		// which is a MessagingException.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject, "UTF-8");
		return message;
	}
}
