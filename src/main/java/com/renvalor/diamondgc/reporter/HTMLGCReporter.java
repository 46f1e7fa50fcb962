/*
 * Returns fixed HTML pieces for the GC report: an error icon image and a line break.
 */
package com.renvalor.diamondgc.reporter;

/**
 * HTML pieces of the GC report.
 */
public class HTMLGCReporter {

	public static String danger() {
		return "<img src=\"assets/globally-shared/images/icon-error.svg\" title=\"Serious problem discovered\" alt=\"danger\" style=\"height:40px;\">";
	}

	public static String newLine() {
		return "<br/>";
	}
}
