/*
 * Maps each problem label to a fixed sentence describing its effects, so an email can add the
 * consequence for a given problem text. The lookup walks the constants in declaration order and
 * compares labels ignoring case.
 */
package com.renvalor.framework.fm;

public enum FMConsequence {
    MEMORY_LEAK("Memory Leak", "When an application suffers from a 'Memory Leak', it can result in OutOfMemoryError, poor response time, and high CPU consumption."),
    METASPACE_MEMORY_LEAK("Metaspace Memory Leak", "When an application suffers from a 'Metaspace Memory Leak', it can result in OutOfMemoryError, poor response time, and high CPU consumption."),
    OVER_ALLOCATED_MEMORY("Over Allocated Memory", "When memory is 'Over Allocated' beyond actual need, overall computing costs can go higher unnecessarily."),
    POOR_GC_THROUGHPUT("Poor GC Throughput", "Poor GC throughput will slow down the application, increase the response times and computing costs. It will impact user satisfaction and operational efficiency."),
    BACK_TO_BACK_FULL_GCS("Back to Back Full GCs", "When Full GC events run back-to-back, it will cause intermittent unresponsiveness and slower application response times and timeouts. It will impact user satisfaction and operational efficiency."),
    LONG_GC_PAUSES("Long GC Pauses", "Long GC pauses will degrade application response times and cause intermittent unresponsiveness, which may frustrate users and impact their overall experience.");


    /**
     * This label is what getConsequenceByProblem matches against, so it must equal the problem
     * text callers pass, apart from case.
     */
    private final String problem;
    private final String consequence;

    FMConsequence( String problem, String consequence) {
        this.problem = problem;
        this.consequence = consequence;
    }

    public String getProblem() {
        return problem;
    }

    public String getConsequence() {
        return consequence;
    }

    // Function to retrieve the consequence based on the problem
    public static String getConsequenceByProblem(String problem) {
        // Scans all six constants in order, and the first label that is equal ignoring case wins.
        // For example, "memory leak" finds MEMORY_LEAK, while a null argument matches nothing.
        for (FMConsequence fmConsequence : values()) {
            if (fmConsequence.getProblem().equalsIgnoreCase(problem)) {
                return fmConsequence.getConsequence();
            }
        }
        // An unknown or null label gives an empty string rather than null, so callers can append
        // the result directly.
        return "";
    }
}
