/*
 * Builds the subject and body of one follow-up email from a batch of user reports. generateContent
 * first picks the report whose comma-separated problem list holds the most urgent recognized GC
 * problem type. It then takes that report's most urgent problem and uses it in both the subject
 * and the body, along with a greeting name and the matching FMConsequence sentence. A lower
 * priority number counts as more urgent, and types with a negative priority are ignored.
 */
package com.renvalor.framework.fm;

import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.entity.Pair;
import com.renvalor.framework.entity.UserReportDetail;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FMEmailGenerator {

    /**
     * A longer file name is cut to this many characters plus "...", so a 40-character name becomes
     * 38 characters in the subject.
     */
    public static final int MAX_FILE_NAME_LENGTH = 35;

    /**
     * Sent as the second element of the pair, with a null subject, when no report holds a usable
     * problem.
     */
    public static final String LOW_PRIORITY = "LOW_PRIORITY";
    public static final Logger s_logger = LogManager.getLogger(FMEmailGenerator.class);


    public static Pair<String, String> generateContent(List<UserReportDetail> userReports) {
        // Null or empty input returns null instead of a pair, so a caller must check before
        // reading el0 or el1.
        if (userReports == null || userReports.isEmpty()) {
            s_logger.info("Total userReports: " + (userReports != null ? userReports.size() : 0));
            return null;
        }


        // Find the UserReportDetail with the highest priority problem
        UserReportDetail userReport = findHighPriorityReport(userReports);
        if (userReport == null) {
            s_logger.info("No high priority userReports found");
            return new Pair<>(null, LOW_PRIORITY);
        }

        // Extract high priority problem and generate subject and body
        String primaryProblem = findPrimaryProblem(userReport.getProblems());
        String subject = generateSubject(userReport.getFileName(), primaryProblem);
        String body = generateBody(
                userReport.getName(),
                userReport.getEmail(),
                userReport.getFileName(),
                primaryProblem
        );

        return new Pair<>(subject, body);
    }

    protected static UserReportDetail findHighPriorityReport(List<UserReportDetail> userReports) {
        UserReportDetail highPriorityReport = null;
        int highestPriority = Integer.MAX_VALUE;
        int maxProblemCount = -1;

        // Iterate through each report to find the one with the highest priority problem
        for (UserReportDetail report : userReports) {
            String problems = report.getProblems();
            s_logger.info("Report Problems: " + problems);
            if (problems == null) {
                continue;
            }
            List<String> problemList = Arrays.asList(problems.split(","));
            // Counts every comma-separated entry, recognized or not, and is used only to break
            // ties between reports.
            int problemCount = problemList.size();
            s_logger.info("Report Problem count: " + problemCount);
            for (String problem : problemList) {
                problem = problem.trim();
                GCProblemType problemType = GCProblemType.fromDisplayText(problem);
                if (problemType == null) {
                    s_logger.info("Unrecognized problem type: " + problem);
                }
                // Update the high priority problem if this problem has a higher priority
                if (problemType != null && problemType.getPriority() > -1 &&
                        (problemType.getPriority() < highestPriority ||
                                (problemType.getPriority() == highestPriority && problemCount > maxProblemCount))) {
                    // A report wins with a smaller priority, or with an equal priority and
                    // strictly more entries. For example, if report 1 has a priority-2 problem
                    // among 2 entries and report 2 a priority-2 problem among 3, report 2 wins;
                    // equal counts keep the earlier report.
                    highestPriority = problemType.getPriority();
                    maxProblemCount = problemCount;
                    highPriorityReport = report;
                }
            }
        }
        return highPriorityReport;
    }

    private static String findPrimaryProblem(String problems) {
        s_logger.info("findPrimaryProblem invoked!");
        // Uses the same split, trim and filter as findHighPriorityReport. On equal priority the
        // first listed entry is kept, because the comparison is strict.
        List<String> problemList = Arrays.asList(problems.split(","));
        GCProblemType primaryProblem = null;

        for (String problem : problemList) {
            problem = problem.trim();
            GCProblemType problemType = GCProblemType.fromDisplayText(problem);
            if (problemType == null) {
                s_logger.info("Unknown problem type: " + problem);
            } else {
                s_logger.info("Found problem type: " + problemType.getDisplayText() + " with priority: " + problemType.getPriority());
            }

            if (problemType != null && problemType.getPriority() > -1 &&
                    (primaryProblem == null || problemType.getPriority() < primaryProblem.getPriority())) {
                primaryProblem = problemType;
            }
        }

        if (primaryProblem == null) {
            s_logger.info("No primary problem found");
        } else {
            s_logger.info("Primary problem found: " + primaryProblem.getDisplayText());
        }

        // When called from generateContent this always finds a problem, since the chosen report
        // already passed the same filter.
        return primaryProblem != null ? primaryProblem.getDisplayText() : "";
    }

    private static String generateSubject(String fileName, String problem) {
        if (fileName.length() > MAX_FILE_NAME_LENGTH) {
            fileName = fileName.substring(0, MAX_FILE_NAME_LENGTH) + "...";
        }
        return "Your GC Log " + fileName + " shows " + problem;
    }

    protected static String extractUsername(String name, String email) {
        try {
            if (name != null && !name.trim().isEmpty()) {
                return name;
            } else if (email != null && email.contains("@")) {
                return email.split("@")[0];
            } else {
                return "Valued User";
            }
        } catch (Exception e) {
            s_logger.error("Error extracting username from email: " + email, e);
            return "Valued User";
        }
    }

    private static String generateBody(String name, String email, String fileName, String problem) {
        String userName = extractUsername(name, email);
        // Matches the display text against FMConsequence labels ignoring case; a display text with
        // no matching label leaves the consequence part empty.
        String consequence = FMConsequence.getConsequenceByProblem(problem);
        StringBuilder body = new StringBuilder();
        body.append("Hello ").append(userName).append(",\n\n")
                .append("Based on the GC log file you uploaded (").append(fileName).append("), GCeasy's Machine Learning algorithms detected:\n\n")
                .append(" • ").append(problem).append("\n")
                .append(" • and a few other issues\n\n")
                .append(consequence).append(" ")
                .append("For detailed recommendations on how to fix this issue, please upgrade your account: [https://vendor.example/pricing.jsp]\n\n")
                .append("Feel free to reach out if you'd like to ask any questions or need assistance!\n\n")
                .append("Best regards,\n")
                .append("Alex Morgan | GCeasy Architect\n\n");

        return body.toString();
    }

    /**
     * Sample run with two in-memory reports that prints the resulting subject and body.
     */
    public static void main(String[] args) {
        List<UserReportDetail> userReports = Arrays.asList(
                new UserReportDetail(1, "user@example.com", "John", "GC_Log_2024_07_12.log", "Memory Leak, Poor GC Throughput"),
                new UserReportDetail(2, "user2@example.com", "Jane", "GC_Log_2024_07_13.log", "Over Allocated Memory, Metaspace Memory Leak")
        );

        Pair<String, String>  emailContent = FMEmailGenerator.generateContent(userReports);
        System.out.println("Subject: " + emailContent.el0);
        System.out.println("Body: " + emailContent.el1);
    }
}
