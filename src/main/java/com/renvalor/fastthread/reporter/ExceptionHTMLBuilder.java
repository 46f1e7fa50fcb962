/*
 * Renders the exception section of one thread dump report and registers a warning problem for it.
 * toProblemContent walks the analysis result's map from thread to exception code. For each thread
 * it writes a table row holding the thread's smart name, a description button, a shortened stack
 * trace and a link to the full trace. Threads whose code is THROWABLE are also collected by
 * escaped name with their link. buildExceptionProblemStatements turns them into a sentence, which
 * is added to the ProblemPrinter as a WARNING only when it is not empty. An empty map or any
 * failure yields the shared no-problem panel.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;

/**
 * Use this class to build the HTML Exception Content and problem content.
 */
public class ExceptionHTMLBuilder
{
    /** LOG4J2 logger for ExceptionCode */
    protected static final Logger s_logger = LogManager.getLogger(ExceptionCode.class);

    //Common Class constants
    public static final String EXCEPTION_MSG_MULTIPLE = " threads are throwing errors.";

    public static final String EXCEPTION_MSG_SINGLE = " thread is throwing an error.";
    /**
     * Callers must treat this as read-only. It is one static StringBuilder, returned for every
     * empty or failed build, so appending to it would change every later report.
     */
    public static final StringBuilder NO_PROBLEM_CODE = new StringBuilder("<div class=\"panel new-panel\"><" +
            "i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>" +
            "No known exceptions are reported.</div>");

    public static final String R_START = "<tr>";
    public static final String R_END = "</tr>";
    /**
     * This opens a div and a table without closing them. toProblemContent closes both with
     * "</table></div>" after the rows.
     */
    public static final String TABLE_HEADER = "<div class='table-responsive'>" +
            "<table class='table'><tr>" +
            "<th> Thread </th>" +
            "<th style=\"width:75% !important;\">Exception Stacktrace</th>" +
            "</tr>";

   //TODO, if you have to build an extension, pls intercept this method.
   public static StringBuilder toProblemContent(AnalysisResult aResult, int threadDumpId, ProblemPrinter pc,
                                                 HttpServletRequest request)
   {
       try
       {
           Map<FThread, ExceptionCode> exceptionThreads = aResult.getExceptionThreads();
           if (exceptionThreads == null || exceptionThreads.size() == 0) return NO_PROBLEM_CODE;
           StringBuilder tableBuilder = new StringBuilder(TABLE_HEADER);
           Map<String, String> threadsExceptions = new HashMap<>();
           for (FThread fThread : exceptionThreads.keySet())
           {
               // The link opens thread.jsp in a new tab with the thread's base64-encoded unique id
               // and the dump id. It leaves <u> open, so each use appends the link text and then
               // "</u></a>".
               String anchorTag = "<a href=\"thread.jsp?tId=" + CodecUtil.base64Encode(fThread.uniqueId()) + "&dumpId="
                        + threadDumpId + "&" + "pc"
                       + ReportURL.ycParam(request) + "\" target=\"_blank\"><u>";
               // Only THROWABLE threads enter the problem statement. Names are escaped keys, so
               // two THROWABLE threads with the same name leave one entry, holding the later
               // thread's link.
               if (exceptionThreads.get(fThread).equals(ExceptionCode.THROWABLE))
               {
                   threadsExceptions.put(Entities.escape(String.valueOf(fThread.getName())), anchorTag);
               }

               // The per-thread description is rendered as a button placed before the shortened
               // stack trace in the row.
               ProblemCountDescription builExceptionDesc = PCDescriptionFactory.builExceptionDesc(fThread, exceptionThreads.get(fThread), anchorTag, pc);
               String warningText = ProblemPrinter.buildBrillianceButton(builExceptionDesc);

               tableBuilder.append(R_START)
                       .append("<td class='wrap'>" + Entities.escape(String.valueOf(fThread.getSmartName())) + "</td>")
                       .append("<td class=\"wrap top-memory-tbl\">")
                       .append(warningText)
                       .append(Beautician.shortVersion(fThread.getStackTrace()) + "<br/><span style='font-size: 70%;'>" + "See complete " + anchorTag + "stacktrace.</u></a></span>")
                       .append("</td>")
                       .append(R_END);
           }
           tableBuilder.append("</table></div>");
           //Process problem content.
           String statements = buildExceptionProblemStatements(threadsExceptions);
           // The description is always built, but it is registered only when at least one
           // THROWABLE thread produced a statement. The API text is the statement with its HTML
           // tags stripped by Jsoup.
           ProblemCountDescription pcDesc =
                   pc.buildProblemCountDescription(Severity.WARNING,
                           Pattern.EXCEPTION);

           pcDesc.setHeaderDescription(statements);
           pcDesc.setYCHeaderDescription(statements);
           pcDesc.setApiDescription(Jsoup.parse(statements).text());

           if (StringUtil.isValid(statements))
           {
               pc.addProblemCount(pcDesc);
           }
           return tableBuilder;
       } catch (Exception e)
       {
           s_logger.error("Failed to build toProblemContent: " + ExceptionUtil.getDetails(e));
       }

       // Reached only when an exception was caught above.
       return NO_PROBLEM_CODE;
   }

    /**
     * One thread gives "<link>name</u></a> thread is throwing an error.". Several are each
     * prefixed with &nbsp;, comma-separated with none after the last, and followed by " threads
     * are throwing errors.". The order follows HashMap iteration.
     */
    public static String buildExceptionProblemStatements(Map<String, String> threads)
    {
        StringBuilder stringBuilder = new StringBuilder();
        // A null or empty map gives an empty string, so toProblemContent registers no problem.
        if(threads == null || threads.size() == 0)
        {
            return stringBuilder.append("").toString();
        }

        if(threads.size() == 1){
            Map.Entry<String, String> next = threads.entrySet().iterator().next();
            return stringBuilder.append( next.getValue() + next.getKey() + "</u></a>"  ).append(EXCEPTION_MSG_SINGLE).toString();
        }

        Set<Map.Entry<String, String>> entrySet = threads.entrySet();
        int size = threads.size();
        int count = 1;
        for(Map.Entry<String, String> entry : entrySet)
        {
            try
            {
                // The last entry gets no comma. For example, with three threads the counts 1 and 2
                // get a comma and 3 does not.
                String comma = (count == size) ? "" : ",";
                stringBuilder.append("&nbsp;").append(entry.getValue() + entry.getKey() +  "</u></a>"  ).append(comma);
                count++;

            } catch (Exception e)
            {
                s_logger.error("Failed to buildStatements() :" + ExceptionUtil.getDetails(e));
            }
        }

        stringBuilder.append(EXCEPTION_MSG_MULTIPLE);
        return stringBuilder.toString();
    }
}
