package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Please use this class to retrieve the information from session. It will get the correct
 * easily.
 * This class can be a single entry point to get information from session.
 *
 */
public class SessionReportManager
{

    private static final Logger s_logger = LogManager.getLogger(SessionReportManager.class);
    

        /**
        * The main entry point to get the analysis results.
        * @param request the HttpServeletRequest instance.
        * @param threadDumpId the thread dump ID.
        * @return the AnalysisResult instance or null if it's not available.
        */
        public static AnalysisResult getAnalysisResultFromSession(HttpServletRequest request, int threadDumpId)
        {
               try
               {
                   if(request == null)
                   {
                        return null;
                   }

                   // Under the servlet API, getSession() creates a session if the request has
                   // none.
                   HttpSession session = request.getSession();
                   String timeStamp = StringUtil.isValid(request.getParameter("ts")) ? request.getParameter("ts") + "-" : "";

                   Object obj = session.getAttribute( timeStamp + "fastThreadAnalysisResult" + threadDumpId);
                   if(obj == null)
                   {
                       return null;
                   }
                   return (AnalysisResult)obj;
               }
               catch(Exception e)
               {
                   s_logger.error("Failed to get analysis result from session: " + ExceptionUtil.getDetails(e));
               }
               return null;
        }

    /**
     * The main entry point to get the multi dump analysis results.
     * @param request the HttpServeletRequest instance.
     * @return the MultiDumpAnalysisResult instance or null if it's not available.
     */
    public static MultiDumpAnalysisResult getMResultFromSession(HttpServletRequest request)
    {
        try
        {
            if(request == null)
            {
                return null;
            }

            HttpSession session = request.getSession();
            String timeStamp = StringUtil.isValid(request.getParameter("ts")) ? request.getParameter("ts") + "-" : "";

            Object obj = session.getAttribute(timeStamp + "ComparativeAnalysisResult" );
            if(obj == null)
            {
                return null;
            }
            return (MultiDumpAnalysisResult)obj;
        }
        catch(Exception e)
        {
            s_logger.error("Failed to get multi dump analysis result from session: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
}
