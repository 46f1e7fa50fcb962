/*
 * Holds the HTML fragments and maps that make up the pattern sections of one thread dump report.
 * buildContent fills every field in one pass, using a new ProblemPrinter shared by all the
 * builders so each can register its problems in the same place. The fields are public and stay
 * null until buildContent runs.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PatternsHTMLBuilder
{

    /**
    * ---
    * --- Patterns HTML Tags ----
    * ---
    */

    public StringBuilder resourceConsumptionContent; // html

    public StringBuilder topMethodsContent; // html

    public StringBuilder circularDeadlockContent; // html

    public StringBuilder deadlockContent; // html

    public Map<String, List<String>> leprechaunTrapContent; // html

    public StringBuilder athleteContent; // html

    public StringBuilder rsiContent; // html

    public StringBuilder scavengerContent; // html

    public StringBuilder weblogicThreadStatesContent; // html

    //TRAFFIC_JAM
    public Map<String, List<String>> trafficJamContent; // html

    public StringBuilder executionStatsLOCContent; // html

    public StringBuilder nomadContent; // html

    public StringBuilder lengthyContent; // html

    public StringBuilder exceptionContent; // html

    public StringBuilder threadGroupContent; // html

    public StringBuilder findingPattern; // html

    public ProblemPrinter pc;

    //TOdo, we need to separate out that html build with in the each builder. TODO refactoring.
    public void buildContent(HttpSession session, int threadDumpId, HttpServletRequest request)
    {
        // A fresh printer is created on each call, so problems registered by an earlier build are
        // not carried over.
        pc = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
        FastThreadHTMLReporter reporter = new FastThreadHTMLReporter(request);
        ExecutionStatsHTMLReporter eReporter = new ExecutionStatsHTMLReporter(session);
        resourceConsumptionContent = reporter.buildResourceConsumptionContent(threadDumpId, pc, request);
        // The deadlock builders take their lists from the reporter's result for this dump id,
        // while most other builders receive only the id.
        circularDeadlockContent = reporter.toCircularDeadLocksContent(reporter.getResult(threadDumpId).getCircularDeadLocks(), threadDumpId, pc, request);
        deadlockContent = reporter.toDeadLocksContent(reporter.getResult(threadDumpId).getDeadLocks(), threadDumpId, pc, request );
        // Must run before the nomad content, which takes this map as input.
        leprechaunTrapContent = reporter.toLeprechaunTrapContent(threadDumpId, pc, request);
        nomadContent = reporter.toNoMadContent(threadDumpId, leprechaunTrapContent, pc, request);
        athleteContent = reporter.toAthleteContent(threadDumpId, pc, request );
        rsiContent = reporter.toRepeatingStackTraceContent(threadDumpId, pc, request);
        topMethodsContent = reporter.toTopMethodsContent(threadDumpId, pc, request );
        scavengerContent = reporter.toGCThreadsContent(threadDumpId, pc, request);
        trafficJamContent = reporter.buildTransitiveNodes(threadDumpId, pc, request);
        executionStatsLOCContent = eReporter.buildLOCContent(threadDumpId, pc, request);
        lengthyContent = reporter.buildLengthyContent(threadDumpId, pc, request );
        weblogicThreadStatesContent = reporter.toWeblogicThreadStatesContent(threadDumpId, pc, request);
        exceptionContent = reporter.toExceptionContent(threadDumpId, pc, request);
        threadGroupContent = reporter.toThreadGroupContent(threadDumpId, pc, request);
        // Unlike the other builders, this one is not given the ProblemPrinter.
        findingPattern = reporter.toMyPatterns(threadDumpId, request);
    }

    public ProblemPrinter getPc()
    {
        return pc;
    }

    /**
     * A printer set here is replaced by the next buildContent call.
     */
    public void setPc(ProblemPrinter pc)
    {
        this.pc = pc;
    }
}
