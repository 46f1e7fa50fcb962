package com.renvalor.framework.fm;

import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.entity.Pair;
import com.renvalor.entity.UserType;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.dao.DistributedLockDAO;
import com.renvalor.framework.fm.dao.FMDAO;
import com.renvalor.framework.fm.entity.EmailStatus;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Focused Marketing: each subclass follows up the reports of one app.
public abstract class FMManager {
    public static final Logger s_logger = LogManager.getLogger(GCReportDAO.class);
    private static final FMDAO fmDAO = new FMDAO();
    private static final int RUN_INTERVAL_MINUTES = 10;
    private static final int THREAD_POOL_SIZE = 10;
    public static final String FM_SILENT_MODE_EMAIL = "FMSilentModeEmail";
    public static final String fmSilentModeEmail = System.getProperty(FM_SILENT_MODE_EMAIL);
    public static final String EMAIL_FROM_ADDRESS = " Alex Morgan<support@vendor.example>";

    /**
     * Whether this deployment is the cloud edition of the manager's app.
     */
    public abstract boolean isCloudEdition();

    protected abstract App getApp();

    /**
     * The reports to follow up of the users of this type, uploaded between the two dates.
     */
    public abstract List<UserReportDetail> getUserReports(FMEmailSequence sequence, UserType userType, LocalDateTime startDate, LocalDateTime endDate);

    /**
     * Splits each user's reports into (reports that call for a mail, low-priority reports). Here
     * every report calls for a mail.
     */
    public Map<Integer, Pair<List<UserReportDetail>, List<UserReportDetail>>> classifyReports(Map<Integer, List<UserReportDetail>> userReportsMap) {
        Map<Integer, Pair<List<UserReportDetail>, List<UserReportDetail>>> resultMap = new HashMap<>();
        for (Map.Entry<Integer, List<UserReportDetail>> entry : userReportsMap.entrySet()) {
            resultMap.put(entry.getKey(), new Pair<>(entry.getValue(), Collections.emptyList()));
        }
        return resultMap;
    }

    /**
     * Works only on the cloud edition of the manager's app. Every JVM schedules the runs; each run
     * goes on only in the JVM that gets the distributed lock.
     */
    public void launch() {
        // execute this function only if cloud-edition
        if (isCloudEdition() == false) {
            s_logger.info("This is not a " + getApp() + " Cloud Edition");
            return;
        }

        // Create a Timer instance
        Timer timer = new Timer();

        // Schedule the task to run every 10 minutes
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runFocusedMarketing(LocalDateTime.ofInstant(Instant.ofEpochMilli(scheduledExecutionTime()), ZoneId.systemDefault()));
            }
        }, getInitialDelay(), TimeUnit.MILLISECONDS.convert(RUN_INTERVAL_MINUTES, TimeUnit.MINUTES));
    }

    /**
     * One run, at its scheduled time. The lock stays after the run, so that a JVM whose timer
     * fires later for the same run logs and returns; this JVM frees its own lock before each run,
     * another JVM takes it once it is stale.
     */
    void runFocusedMarketing(LocalDateTime runTime) {
        DistributedLockDAO.releaseLock();
        if (DistributedLockDAO.tryAcquireLock()) {
            s_logger.info("Scheduled task executed by one JVM");
            startFocusedMarketing(runTime);
        } else {
            s_logger.info("Another JVM is running the scheduled task.");
        }
    }

    /**
     * Milliseconds to the next full hour. Example: at 14:25:30.500, (60-25)*60000 - 30000 - 500 =
     * 2,069,500 ms. Exactly on the hour, it gives a full hour, not zero.
     */
    private static long getInitialDelay() {
        // Get the current time in US Pacific Time Zone
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("PST"));

        // Calculate the delay until the next hour
        int currentMinute = calendar.get(Calendar.MINUTE);
        int currentSecond = calendar.get(Calendar.SECOND);
        int currentMillisecond = calendar.get(Calendar.MILLISECOND);
        int delayInMillis = (60 - currentMinute) * 60 * 1000 - currentSecond * 1000 - currentMillisecond;

        return delayInMillis;
    }

    /**
     * For each sequence, and for free and for paid users, one pass takes the reports uploaded in
     * the 10 minutes that end the sequence's delay before runTime. A user with a report that calls
     * for a mail gets one task, for the first such report, on a 10-thread pool; a user with only
     * low-priority reports gets none and counts as low priority. It waits up to 240 minutes, then
     * records the mails sent. The finally block sends the summary even when finding users or
     * submitting tasks fails; it covers whatever futures were added.
     */
    private void startFocusedMarketing(LocalDateTime runTime) {
        long startTime = System.currentTimeMillis();
        s_logger.info("Focused Marketing Launched!");
        Map<Integer, List<UserReportDetail>> targetUsers = new HashMap<>();
        // Create a list to hold the Future objects representing each submitted task
        List<Future<EmailerTaskResult>> futures = new ArrayList<>();
        List<EmailStatus> emailStatuses = Collections.synchronizedList(new ArrayList<>());
        try {
            ExecutorService executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
            for (FMEmailSequence sequence : FMEmailSequence.values()) {
                LocalDateTime endDate = runTime.minus(sequence.getDelay());
                // The paid users' query covers every type but BASIC.
                for (UserType userType : new UserType[] { UserType.BASIC, UserType.PREMIUM }) {
                    Map<Integer, List<UserReportDetail>> users = findTargetUsers(sequence, userType, endDate.minusMinutes(RUN_INTERVAL_MINUTES), endDate);
                    s_logger.info("Total target users" + users.size());
                    targetUsers.putAll(users);

                    // Iterate the Map and submit each entry to the ExecutorService
                    for (Map.Entry<Integer, Pair<List<UserReportDetail>, List<UserReportDetail>>> entry : classifyReports(users).entrySet()) {
                        Pair<List<UserReportDetail>, List<UserReportDetail>> reports = entry.getValue();
                        if (!reports.el0.isEmpty()) {
                            // Submit the task to the ExecutorService and add the Future to the list
                            futures.add(executorService.submit(new EmailerTask(entry.getKey(), reports.el0.get(0), sequence, userType, getApp(), emailStatuses)));
                        } else if (!reports.el1.isEmpty()) {
                            UserReportDetail report = reports.el1.get(0);
                            s_logger.info("Low priority email, not sending: " + report.getEmail());
                            futures.add(CompletableFuture.completedFuture(new EmailerTaskResult(report.getEmail(), false, true, report.getProblems(), report.isFmSubscribe())));
                        }
                    }
                }
            }
            // Shutdown the ExecutorService after submitting all tasks
            executorService.shutdown();

            // Await completion of all tasks
            try {
                // On timeout or interrupt, shutdownNow interrupts the tasks that are still
                // running; the ones that never started are cancelled, so their futures complete.
                if (!executorService.awaitTermination(240, TimeUnit.MINUTES)) {
                    executorService.shutdownNow().forEach(task -> ((Future<?>) task).cancel(false));
                }
            } catch (InterruptedException ie) {
                executorService.shutdownNow().forEach(task -> ((Future<?>) task).cancel(false));
            }
        } catch (Exception e) {
            s_logger.error("Exception in Focused Marketing Task: " + ExceptionUtil.getDetails(e));
        } finally {
            // After a failure, tasks may still be adding to the list.
            synchronized (emailStatuses) {
                for (EmailStatus emailStatus : emailStatuses) {
                    fmDAO.logEmailStatus(emailStatus.userId(), emailStatus.emailContent(), true);
                }
            }
            summarizeStats(targetUsers, futures);
            s_logger.error("Focused Marketing completed: " + (System.currentTimeMillis() - startTime) + "(ms)");
        }
    }

    /**
     * Groups reports by user id, keeping the DAO's order inside each list. Any exception,
     * including from a null report list, is logged and gives null; the caller's own catch then
     * handles that null.
     */
    public Map<Integer, List<UserReportDetail>> findTargetUsers(FMEmailSequence sequence, UserType userType, LocalDateTime startDate, LocalDateTime endDate) {
        try {
            List<UserReportDetail> reports = getUserReports(sequence, userType, startDate, endDate);
            s_logger.info("Total Identified Reports: " + (reports != null ? reports.size() : 0));
            // Group the reports by user id
            Map<Integer, List<UserReportDetail>> userReportsMap = new HashMap<>();
            for (UserReportDetail report : reports) {
                int userId = report.getUserId();
                List<UserReportDetail> userReports = userReportsMap.get(userId);
                if (userReports == null) {
                    userReports = new ArrayList<>();
                    userReportsMap.put(userId, userReports);
                }
                userReports.add(report);
            }
            s_logger.info("Total Identified Users: " + userReportsMap.size());
            return userReportsMap;
        }catch (Exception e) {
            s_logger.error("Failed to find FM target users: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * When the FMSilentModeEmail system property is set, every email goes to that address instead.
     * The real recipient is put at the top of the body so it can still be checked. Failures are
     * logged and returned as false, never thrown.
     */
    private static boolean sendEmail(String to,String content, String subject) {
        try {
            if (StringUtil.isValid(fmSilentModeEmail)) {
                EmailSender.send(EMAIL_FROM_ADDRESS, fmSilentModeEmail,
                        subject, to + "\n\n" + content);
            } else {
                EmailSender.send(EMAIL_FROM_ADDRESS, to,
                        subject, content);
            }
            return true;
        } catch (Exception e) {
            s_logger.error("Failed to send email to " + to + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * A result counts as a success; otherwise as low priority when flagged; otherwise as a
     * failure, which includes missing content and failed sends. A future that throws counts as a
     * failure with no address recorded. "Total emails sent" is the number of tasks, whether or not
     * they sent anything.
     */
    private static void summarizeStats(Map<Integer, List<UserReportDetail>> targetUsers, List<Future<EmailerTaskResult>> futures) {
        try {
            // Results are checked only after all tasks complete because even if we check them earlier, we’ll still be waiting for all tasks
            // to finish before proceeding to compute the statistics for successful and failed emails.
            int successCount = 0;
            int failureCount = 0;
            int lowPriorityCount = 0;
            List<String> successfulEmails = new ArrayList<>();
            List<String> failedEmails = new ArrayList<>();
            List<String> lowPriorityEmails = new ArrayList<>();

            for (Future<EmailerTaskResult> future : futures) {
                try {
                    EmailerTaskResult result = future.get(); // Wait for the task to complete and get the result
                    if (result.isSuccess()) {
                        successCount++;
                        successfulEmails.add(result.getEmail());
                    } else {
                        if(result.isLowPriority()){
                            lowPriorityCount++;
                            lowPriorityEmails.add(result.getEmail());
                        } else {
                            failureCount++;
                            failedEmails.add(result.getEmail());
                        }
                    }
                } catch (InterruptedException | ExecutionException | CancellationException e) {
                    // Handle any exceptions that occur while getting the result of the task
                    failureCount++;
                }
            }

            // Calculate the total number of users
            int targetUsersCount = (targetUsers != null) ? targetUsers.size() : 0;

            // Prepare the summary string
            String summaryContent = "Summary of email sending stats:\n\n"
                    + "Total Users: " + targetUsersCount + "\n"
                    + "Total emails sent: " + futures.size() + "\n"
                    + "Successful emails: " + successCount + "\n"
                    + "Failed emails: " + failureCount + "\n"
                    + "Low Priority Problem emails: " + lowPriorityCount + "\n"
                    + "\nSuccessful email addresses:\n" + String.join(", ", successfulEmails) + "\n"
                    + "\nFailed email addresses:\n" + String.join(", ", failedEmails) + "\n"
                    + "\nLow Priority email addresses:\n" + String.join(", ", lowPriorityEmails) + "\n";

            // Get current date in YYYY-MM-DD format
            String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

            // Send the email with the summary
            sendEmail("team@vendor.example", summaryContent, "Focused Marketing Summary - " + currentDate);
        } catch (Exception e) {
            s_logger.error("Failed to summarize the tasks: " + ExceptionUtil.getDetails(e));
        }
    }
}
