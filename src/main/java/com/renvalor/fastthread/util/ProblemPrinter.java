package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.framework.entity.Severity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Numbers the problems of one report as they are found and prints the list of them.
 */
public class ProblemPrinter {

	private final boolean premium;
	private final List<ProblemCountDescription> problemCounts = new ArrayList<>();
	private int problemCounter;

	/**
	 * @param premium whether the viewer may follow the links into the report's detail pages
	 */
	public ProblemPrinter(boolean premium) {
		this.premium = premium;
	}

	/**
	 * A description with the next problem number; it counts in the list only once added.
	 */
	public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern) {
		return new ProblemCountDescription(severity, pattern, ++problemCounter);
	}

	public void addProblemCount(ProblemCountDescription pcDesc) {
		problemCounts.add(pcDesc);
	}

	/**
	 * The number of the description built last.
	 */
	public int getProblemCounter() {
		return problemCounter;
	}

	/**
	 * The inline notice of one problem, shown above the stack trace it is about.
	 */
	public static String buildBrillianceButton(ProblemCountDescription pcDesc) {
		return "<div class='alert alert-" + pcDesc.getSeverity().name().toLowerCase() + "' id='" + pcDesc.getCounter() + "'>"
				+ pcDesc.getHeaderDescription() + "</div>";
	}

	/**
	 * The problems, the most severe first; with their links for premium viewers, as plain API texts
	 * for the others.
	 */
	public String toHTML() {
		StringBuilder html = new StringBuilder("<ul class='problems'>");
		problemCounts.stream().sorted(Comparator.comparing(ProblemCountDescription::getSeverity).reversed())
				.forEach(pcDesc -> html.append("<li class='").append(pcDesc.getSeverity().name().toLowerCase()).append("'>")
						.append(premium ? pcDesc.getHeaderDescription() : pcDesc.getApiDescription()).append("</li>"));
		return html.append("</ul>").toString();
	}
}
