package com.renvalor.fastthread.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.detective.TimestampDetective;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Use StackTraceCleaner along with the common prefix
 * to decide the line content is part of StackTraceCleaner
 * for ignoring or part of thread name
 */
public class StackTraceCleaner {

    public static final Logger s_logger = LogManager.getLogger(StackTraceCleaner.class);

    /**
     * Returns the text after the first occurrence of commonPrefix, trimmed. A null prefix, or a
     * line that does not contain it, comes back untouched and untrimmed. Example: "app-1 pool-3
     * thread" with prefix "app-1" gives "pool-3 thread".
     */
    public static String removeCommonPrefix(String currentLine, String commonPrefix) {

        if (commonPrefix == null) return currentLine;

        int tokenIndex = currentLine.indexOf(commonPrefix);

        if (tokenIndex != -1) {
            return currentLine.substring(tokenIndex + commonPrefix.length()).trim();
        } else {
            return currentLine;
        }
    }

    /**
     * Finds the common prefix among the stack traces.
     *
     * This method analyzes a list of stack trace lines to identify the most
     * common prefix token that should be removed from thread names. It uses
     * frequency analysis and position sum to determine the most likely prefix.
     * The prefix is considered valid if it appears in more than 90% of the
     * analyzed lines.
     *
     * @param stackTrace The list of stack trace lines to analyze.
     * @return The most common prefix token, an empty string if none is found, or null on failure.
     */
    public static String findCommonPrefix(List<String> stackTrace) {
        try {
            Map<String, Integer> tokenFrequency = new HashMap<>();
            Map<String, Integer> tokenPositionSum = new HashMap<>();

            // Only the first 150 lines are sampled. An empty list gives 0 here, and 0/0 below is
            // NaN, which fails the > 0.90 test, so the result is "".
            int linesToProcess = Math.min(150, stackTrace.size());
            int prefixCount = 0;

            // Process each line of the stack trace
            for (int lineIndex = 0; lineIndex < linesToProcess; lineIndex++) {

                String line = stackTrace.get(lineIndex);
                String[] tokens = tokenize(line);
                // Reset for each line. Once a stack-trace token appears, no later token on that
                // line is counted; tokens before it still are.
                boolean isStackTraceContent = false;  // Initialize to false

                for (int i = 0; i < tokens.length; i++) {
                    String token = tokens[i];

                    if (isStackTracePattern(token)) {
                        //The common prefix is present in the thread name not in the STACK trace.
                        isStackTraceContent = true;
                    }
                    if (!isStackTraceContent && isValidToken(token)) {
                        tokenFrequency.put(token, tokenFrequency.getOrDefault(token, 0) + 1);
                        // Sums each token's index on its line. A token at index 2 on three lines
                        // scores 6. Earlier tokens score lower.
                        tokenPositionSum.put(token, tokenPositionSum.getOrDefault(token, 0) + i);
                    }
                }
            }

            // Find the most common token
            String commonToken = findMostCommonToken(tokenFrequency, tokenPositionSum);

            // Check if the common token is present in more than 90% of the lines
            for (int lineIndex = 0; lineIndex < linesToProcess; lineIndex++) {
                String line = stackTrace.get(lineIndex);
                // This is a substring test on the whole line, so stack-trace lines count too. When
                // no token was found, commonToken is "", which every line contains, and the method
                // still ends up returning "".
                if (line.contains(commonToken)) {
                    prefixCount++;
                }
            }

            // Strictly greater than 90%. With 150 lines, 136 matches (0.906) keeps the prefix, but
            // 135 (exactly 0.90) drops it.
            boolean isCommonPrefixPresent = (double) prefixCount / linesToProcess > 0.90;

            if(!isCommonPrefixPresent) return "";

            return commonToken;
        } catch (Exception e) {
            // Failure returns null, which is distinct from "" meaning no prefix.
            // removeCommonPrefix leaves lines unchanged for null.
            s_logger.error("Failed to findCommonPrefix: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    private static String[] tokenize(String line) {
        // Splits on runs of whitespace and square brackets. A line that starts with a delimiter
        // yields an empty first token: "[main] at x" gives "", "main", "at", "x".
        return line.split("[\\s\\[\\]]+");
    }

    private static boolean isValidToken(String token) {
        // A token must be longer than 3 characters, not all digits and not a timestamp.
        return !isNumeric(token) && !isTimestamp(token) && token.length() > 3;
    }

    private static boolean isNumeric(String str) {
        return str.matches("\\d+");
    }

    private static boolean isTimestamp(String token) {
        return TimestampDetective.doDetect(token) != null;
    }

    /**
     * "at" and "-" must match exactly; "java." is matched as a prefix.
     */
    private static boolean isStackTracePattern(String token) {
        // Keywords or patterns commonly found in stack traces
        return token.equals("at") || token.startsWith("java.") || token.equals("-");
    }

    /**
     * A token replaces the current choice when its frequency is higher, or equal with a larger
     * position sum. The -1 start lets a token with sum 0 be chosen first. An empty map yields "".
     */
    private static String findMostCommonToken(Map<String, Integer> tokenFrequency, Map<String, Integer> tokenPositionSum) {
        String mostCommonToken = null;
        int maxCount = 0;
        int maxPositionSum = -1; // Default value; use a value that cannot be a position sum

        for (Map.Entry<String, Integer> entry : tokenFrequency.entrySet()) {
            String token = entry.getKey();
            int frequency = entry.getValue();
            int positionSum = tokenPositionSum.getOrDefault(token, 0);

            if (isValidToken(token)) {
                if (frequency >= maxCount) {
                    if (frequency > maxCount || positionSum > maxPositionSum) {
                        mostCommonToken = token;
                        maxCount = frequency;
                        maxPositionSum = positionSum;
                    }
                }
            }
        }

        return mostCommonToken != null ? mostCommonToken : "";
    }

}
