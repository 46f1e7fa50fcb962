package com.renvalor.framework.fm;

import com.renvalor.entity.Pair;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.dao.FMDAO;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.concurrent.Callable;

/**
 * Each instance of this class is responsible for generating content and
 * then sending email for one user that needs follow-up.
 */
public class EmailerTask implements Callable<EmailerTaskResult> {
  private final int userId;
  private final UserReportDetail userReport;
  private final FMEmailSequence emailSequence;
  private final App app;

  public final static String EMAIL_FROM_ADDRESS = " Jane Doe<support@mail.example>";
  public final static String BCC_EMAIL = "jane@mail.example";

  public EmailerTask(int userId, UserReportDetail userReport, FMEmailSequence emailSequence, App app) {
    this.userId = userId;
    this.userReport = userReport;
    this.emailSequence = emailSequence;
    this.app = app;
  }

  @Override
  public EmailerTaskResult call() {

    String toAddress = userReport.getEmail();

    try {
      String problemType = userReport.getProblems();
      String content;
      String subject;
      String fileName = userReport.getFileName();
      Pair<String, String> emailContent = FMEmailGenerator.generateEmailContent(userReport, emailSequence, app);
      if (emailContent == null) {
        FMManager.s_logger.info("Failed to generate follow-up email content for: " + toAddress);
        return new EmailerTaskResult(toAddress, false, false, problemType, userReport.isFmSubscribe());
      }

      // el0 carries the subject and el1 the body.
      content = emailContent.el1;
      subject = emailContent.el0;

      // The status is logged only when sendEmail reports success, and sendEmail also reports
      // success when nothing was sent.
      boolean emailSent = sendEmail(toAddress, content, subject, userReport.isFmSubscribe());
      if (emailSent) {
        new FMDAO().logEmailStatus(userId, content, emailSequence.toString(), fileName, userReport.getProblems(), app.toString());
      }
      return new EmailerTaskResult(toAddress, emailSent, false, problemType, userReport.isFmSubscribe());

    } catch (Exception e) {
      FMManager.s_logger.error("Failed to send email: " + ExceptionUtil.getDetails(e));
      return new EmailerTaskResult(toAddress, false, false, "", userReport.isFmSubscribe());
    }
  }

  /**
   * Returns false only if an exception escapes. When isFmSubscribe is false, nothing is sent but
   * true is still returned.
   */
  public static boolean sendEmail(String to, String content, String subject, boolean isFmSubscribe) {
    try {

      // This is logged before any send attempt, so it appears even when sending fails or is
      // skipped.
      FMManager.s_logger.info("Sent email for: " + to + ", subject: " + subject);
      if (isFmSubscribe) {
        if (StringUtil.isValid(FMManager.fmSilentModeEmail)) {
          // This is in dry-run mode
          String[] emailAddresses = FMManager.fmSilentModeEmail.split(",");
          for (String email : emailAddresses) {
            email = email.trim();
            EmailSender.send(EMAIL_FROM_ADDRESS, email, subject, to + "<br/><br/>" + content, null, null, null);
          }
        }
        else {
          EmailSender.send(EMAIL_FROM_ADDRESS, to, subject, content, null, null, BCC_EMAIL);
        }
      }
      // Silent mode and normal mode we mark that the email was sent - it doesn't matter whether
      // EmailSender sends it or not
      return true;
    }
    catch (Exception e) {
      FMManager.s_logger.error("Failed to send email to " + to + ": " + e.getMessage());
      return false;
    }
  }
}
