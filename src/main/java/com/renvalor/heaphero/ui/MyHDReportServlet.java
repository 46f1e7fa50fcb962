package com.renvalor.heaphero.ui;

/**
 * The heap dump report, as far as the program uses it: CalendarIncidentBuilder logs under its
 * logger.
 */
public class MyHDReportServlet {
}
