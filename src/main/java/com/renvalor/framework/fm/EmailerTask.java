/*
 * Builds and sends one follow-up email per call and reports the outcome as an EmailerTaskResult.
 * call() asks GenEmailFactory for a generator matching the user type and app, takes a subject and
 * body pair from it, passes them to the static sendEmail, and on success appends an EmailStatus to
 * the caller's list. sendEmail decides who actually receives the mail: subscribed users are mailed
 * directly with a BCC copy, or, when FMManager.fmSilentModeEmail is set, every address in that
 * setting receives it instead. Exceptions are logged and turned into a not-sent result, so call()
 * reports failures through its return value.
 */
package com.renvalor.framework.fm;

import com.renvalor.entity.Pair;
import com.renvalor.entity.UserType;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.EmailStatus;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.framework.fm.genemail.GenEmail;
import com.renvalor.framework.fm.genemail.GenEmailFactory;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Sends one follow-up email for one user report and returns the outcome. A successful send is
 * recorded by appending to the emailStatuses list the caller supplies to the six-argument
 * constructor; the four-argument constructor supplies none.
 */
public class EmailerTask implements Callable<EmailerTaskResult> {

	private final int userId;
	private final UserReportDetail userReport;
	private final FMEmailSequence emailSequence;
	private final UserType userType;
	private final App app;
	/**
	 * Not final, and left null by the four-argument constructor; if one list is shared by tasks
	 * running on several threads, it has to accept concurrent adds.
	 */
	private List<EmailStatus> emailStatuses;
	
	public static final String EMAIL_FROM_ADDRESS = " Alex Morgan<support@company.example>";
	public static final String BCC_EMAIL = "alex@company.example";
	
	public EmailerTask(int userId, UserReportDetail userReport, FMEmailSequence emailSequence, 
			UserType userType, App app, List<EmailStatus> emailStatuses) {
		this.userId = userId;
		this.userReport = userReport;
		this.emailSequence = emailSequence;
		this.userType = userType;
		this.app = app;
		this.emailStatuses = emailStatuses;
	}

	/**
	 * Leaves userType null and supplies no emailStatuses list, so a successful send in call()
	 * fails on the status append and is reported as not sent.
	 */
	public EmailerTask(int userId, UserReportDetail userReport, FMEmailSequence emailSequence, App app) {
		this.userId = userId;
		this.userReport = userReport;
		this.emailSequence = emailSequence;
		this.userType = null;
		this.app = app;
	}

	@Override
	public EmailerTaskResult call() {
		boolean emailSent;
		// Read before the try so the result built after the catch can still carry the address.
		String toAddress = userReport.getEmail();
		try {
			String problemType = userReport.getProblems();
			String fileName = userReport.getFileName();
			GenEmail genEmail = GenEmailFactory.generateEmailContent(userType, app);
			// el0 is used as the subject and el1 as the body, matching the argument order of
			// sendEmail below.
			Pair<String, String> emailContent = genEmail.content(userReport, emailSequence);
			if(emailContent == null) {
				FMManager.s_logger.info("Failed to generate follow-up email content for: "+toAddress);
				return new EmailerTaskResult(toAddress, false, false, problemType, userReport.isFmSubscribe());
			}
			emailSent = sendEmail(toAddress, emailContent.el1, emailContent.el0, userReport.isFmSubscribe());
			if(emailSent) {
				// The timing covers only the in-memory list append, although the log label names a
				// DAO method.
				long emailStatusStartTime = System.currentTimeMillis();
				emailStatuses.add(new EmailStatus(userId, emailSequence.toString(), emailContent.el1, fileName, userReport.getProblems(), app.toString()));
				FMManager.s_logger.info("FMTimer: FMDAO"+"#logEmailStatus() method completed!: "+(System.currentTimeMillis() - emailStatusStartTime)+"(ms)");
			}
			return new EmailerTaskResult(toAddress, emailSent, false, problemType, userReport.isFmSubscribe());
		} catch (Exception e) {
			FMManager.s_logger.error("Failed to send email: "+ExceptionUtil.getDetails(e));
		}
		// Reached only after an exception; the problem type is reported as an empty string rather
		// than the report's value.
		return new EmailerTaskResult(toAddress, false, false, "", userReport.isFmSubscribe());
	}
	
	/**
	 * Returns true whenever no exception is thrown, including when isFmSubscribe is false and
	 * nothing is sent, so call() still records a status for unsubscribed users.
	 */
	public static boolean sendEmail(String to, String content, String subject, boolean isFmSubscribe) {
		try {
			FMManager.s_logger.info("Sent email for: "+to+", subject: "+subject);
			if(isFmSubscribe) {
				// Silent mode: a setting such as "a, b" splits and trims into two sends, to a and
				// to b, each with the intended recipient shown at the top of the body and no BCC;
				// the real user gets nothing.
				if(StringUtil.isValid(FMManager.fmSilentModeEmail)) {
					String[] emailAddresses = FMManager.fmSilentModeEmail.split(",");
					for(String email : emailAddresses) {
						email = email.trim();
						// An exception on any address stops the loop and returns false, although
						// earlier addresses were already mailed.
						EmailSender.send(EMAIL_FROM_ADDRESS, email, subject, to+"<br/><br/>"+content, null, null, null);			
					}
				} else {
					EmailSender.send(EMAIL_FROM_ADDRESS, to, subject, content, null, null, BCC_EMAIL);			
				}
			}
			return true;
		} catch (Exception e) {
			FMManager.s_logger.error("Failed to send email to "+to+": "+e.getMessage());
		}
		return false;
	}
	
}
