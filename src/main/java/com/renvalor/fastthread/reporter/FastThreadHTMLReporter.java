/*
 * Builds the sections of the single-dump report. Each public method re-reads the dump's threads
 * from the session through getResult, keys or filters them, and adds what it finds to the
 * ProblemPrinter as descriptions from PCDescriptionFactory. Most methods return the problems'
 * notices followed by a table from table(). toLeprechaunTrapContent and buildTransitiveNodes
 * instead return maps of thread names and add their problems without notices. toNoMadContent takes
 * the leprechaun map as input, so the trap section has to be built first for its finalizers to be
 * left out.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.JVMThreadType;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.WeblogicThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.CodecUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.nodes.Entities;

/**
 * Builds the sections of the single-dump report from the analysis kept in the session. Each
 * section adds the problems it finds to the report's ProblemPrinter and starts with their notices.
 */
public class FastThreadHTMLReporter {

	/** CPU share (%) from which a thread's consumption is a problem, as PCDescriptionFactory grades it. */
	private static final float CPU_WARNING = 40;
	/** Threads in one group from which a group problem is a danger rather than a warning. */
	private static final int DANGER_THREADS = 10;
	/** Threads with one stack trace that make a repetitive strain injury (RSI). */
	private static final int RSI_THREADS = 5;
	/** Working threads on one method that make "all roads lead to Rome". */
	private static final int TOP_METHOD_THREADS = 5;
	/** Times one method stands in a stack that make deep recursion. */
	private static final int RECURSION_DEPTH = 50;
	/**
	 * A thread counts as lengthy only above 400 frames; exactly 400 does not.
	 */
	private static final int LENGTHY_FRAMES = 400;
	/**
	 * Below 20 GC threads there is no problem; 20 to 39 is a warning and 40 or more a danger.
	 */
	private static final int GC_THREADS_WARNING = 20;
	private static final int GC_THREADS_DANGER = 40;
	/** Threads of a pool from which its idle or blocked share is judged. */
	private static final int POOL_THREADS = 5;

	/**
	 * getResult and anchor use this request, not the request parameter that the section methods
	 * also take.
	 */
	private final HttpServletRequest request;

	public FastThreadHTMLReporter(HttpServletRequest request) {
		this.request = request;
	}

	public AnalysisResult getResult(int threadDumpId) {
		return SessionReportManager.getAnalysisResultFromSession(request, threadDumpId);
	}

	private List<FThread> threads(int threadDumpId) {
		return getResult(threadDumpId).getThreadDump().getThreads();
	}

	/**
	 * An opening link to a thread's page, built as ExceptionHTMLBuilder builds it: PCDescriptionFactory
	 * turns its "pc" into the problem's number.
	 */
	private String anchor(FThread thread, int threadDumpId) {
		// The thread id is base64-encoded for the query, and the tag is left open after "<u>", so
		// the caller writes the link text and closes "</u></a>", as link does.
		return "<a href=\"thread.jsp?tId=" + CodecUtil.base64Encode(thread.uniqueId()) + "&dumpId=" + threadDumpId + "&pc"
				+ ReportURL.ycParam(request) + "\" target=\"_blank\"><u>";
	}

	private String link(FThread thread, int threadDumpId) {
		// Dropping the bare "&pc" gives a plain table link with no problem number, e.g.
		// "thread.jsp?tId=...&dumpId=3" plus the yc parameter, around the escaped smart name.
		return anchor(thread, threadDumpId).replace("&pc", "") + Entities.escape(thread.getSmartName()) + "</u></a>";
	}

	/**
	 * A table of HTML cells, or the empty text when there are no rows.
	 */
	static StringBuilder table(String id, String emptyText, List<String[]> rows, String... head) {
		StringBuilder html = new StringBuilder("<div class='table-responsive' id='" + id + "'>");
		// With no rows the empty text stands alone in the div, with no table or header row.
		if (rows.isEmpty()) {
			return html.append(emptyText).append("</div>");
		}
		html.append("<table class='table'><tr>");
		for (String cell : head) {
			html.append("<th>").append(cell).append("</th>");
		}
		html.append("</tr>");
		for (String[] row : rows) {
			html.append("<tr>");
			// Cells go in as HTML as they are, so callers escape names, methods and frames
			// themselves, while the links and stack renderings built here stay markup.
			for (String cell : row) {
				html.append("<td class='wrap'>").append(cell).append("</td>");
			}
			html.append("</tr>");
		}
		return html.append("</table></div>");
	}

	/**
	 * Adds the problem to the report and gives its notice.
	 */
	private static String add(ProblemPrinter pc, ProblemCountDescription pcDesc) {
		pc.addProblemCount(pcDesc);
		return ProblemPrinter.buildBrillianceButton(pcDesc);
	}

	private static Severity severity(List<FThread> group) {
		// For example, 9 threads give WARNING and 10 give DANGER.
		return group.size() >= DANGER_THREADS ? Severity.DANGER : Severity.WARNING;
	}

	/**
	 * The threads grouped by key in dump order, threads without a key left out; largest group first.
	 */
	private static <K> Map<K, List<FThread>> group(List<FThread> threads, Function<FThread, K> key) {
		// Threads with a null key are filtered out first, because groupingBy rejects a null key;
		// the LinkedHashMap keeps the groups in the order of each key's first thread.
		Map<K, List<FThread>> groups = threads.stream().filter(thread -> key.apply(thread) != null)
				.collect(Collectors.groupingBy(key, LinkedHashMap::new, Collectors.toList()));
		// The sort is stable, so groups of equal size keep their first-appearance order. Negating
		// the size puts the largest first, and the merge function never runs because the keys are
		// already unique.
		return groups.entrySet().stream().sorted(Comparator.comparing(entry -> -entry.getValue().size()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
	}

	private static long count(List<FThread> threads, Thread.State... states) {
		return threads.stream().filter(thread -> List.of(states).contains(thread.getState())).count();
	}

	public StringBuilder buildResourceConsumptionContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder notices = new StringBuilder();
		List<String[]> rows = new ArrayList<>();
		// Only threads with top data get a row, highest CPU first, e.g. 55.0% before 12.5%; with
		// none, the table shows the no-top-output text.
		threads(threadDumpId).stream().filter(thread -> thread.getAvgCPU() != null)
				.sorted(Comparator.comparing(FThread::getAvgCPU).reversed()).forEach(thread -> {
					// A thread at 40.0% gets a notice and a row; one at 39.9% gets only a row.
					if (thread.getAvgCPU() >= CPU_WARNING) {
						notices.append(add(pc, PCDescriptionFactory.buildTopDataCPUDesc(thread, anchor(thread, threadDumpId), pc)));
					}
					rows.add(new String[] {link(thread, threadDumpId), String.valueOf(thread.getState()),
							DataFormatter.decimalFormatAsString(thread.getAvgCPU()) + "%", Beautician.shortVersion(thread.getStackTrace())});
				});
		return notices.append(table("resourceConsumption", "No top output came with this dump, so the CPU use of its threads is unknown.",
				rows, "Thread", "State", "CPU", "Stack trace"));
	}

	public StringBuilder toCircularDeadLocksContent(List<List<FThread>> deadLocks, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		// An empty list adds no problem. Otherwise one description covers all the cycles, and it
		// is built before any rows are.
		return deadLocks.isEmpty() ? table("circularDeadlock", "No circular deadlock.", List.of())
				: deadLocks(deadLocks, threadDumpId, PCDescriptionFactory.buildCircularDeadlockDescription(pc, threadDumpId), pc);
	}

	public StringBuilder toDeadLocksContent(List<List<FThread>> deadLocks, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return deadLocks.isEmpty() ? table("deadlock", "No deadlock.", List.of())
				: deadLocks(deadLocks, threadDumpId, PCDescriptionFactory.buildDeadlockDescription(pc, threadDumpId), pc);
	}

	private StringBuilder deadLocks(List<List<FThread>> deadLocks, int threadDumpId, ProblemCountDescription pcDesc, ProblemPrinter pc) {
		AnalysisResult result = getResult(threadDumpId);
		List<String[]> rows = new ArrayList<>();
		// Each thread of each cycle gets a row: the lock it waits for (as "<id> (a class)", or
		// "null"), and the thread that getBlockingThread says holds it.
		deadLocks.forEach(cycle -> cycle.forEach(thread -> rows.add(new String[] {link(thread, threadDumpId),
				Entities.escape(String.valueOf(thread.getBlockedOnLock())), link(result.getBlockingThread(thread), threadDumpId),
				Beautician.shortVersion(thread.getStackTrace())})));
		// The table id carries the problem's number, so the circular and plain deadlock tables get
		// different ids when their numbers differ.
		return new StringBuilder(add(pc, pcDesc)).append(table("deadlock" + pcDesc.getCounter(), "", rows, "Thread", "Waits for", "Held by", "Stack trace"));
	}

	private static List<FThread> finalizers(List<FThread> threads) {
		// The name test is a prefix test, so any thread whose name starts with "Finalizer" is
		// included.
		return threads.stream().filter(thread -> JVMThreadType.of(thread) == JVMThreadType.FINALIZER).collect(Collectors.toList());
	}

	/**
	 * The leprechaun trap: a thread holds the lock that the Finalizer thread waits for. Gives the
	 * holding threads' names, each with the names of the threads it traps.
	 */
	public Map<String, List<String>> toLeprechaunTrapContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		Map<String, List<String>> nodes = new LinkedHashMap<>();
		for (FThread finalizer : finalizers(result.getThreadDump().getThreads())) {
			FThread holder = result.getBlockingThread(finalizer);
			if (holder != null) {
				// The problem is counted here, but no notice is built; the caller gets only the
				// name map.
				pc.addProblemCount(PCDescriptionFactory.buildLeprechaunDesc(holder, anchor(holder, threadDumpId),
						finalizer.getBlockedOnLock().getLockDetails(), pc));
				// Holders are keyed by smart name, so two holders with the same name share one
				// list.
				nodes.computeIfAbsent(holder.getSmartName(), name -> new ArrayList<>()).add(finalizer.getSmartName());
			}
		}
		return nodes;
	}

	/**
	 * The NoMAD finalizer: the Finalizer thread runs an application class's finalize(). A Finalizer
	 * already reported as trapped is not reported again.
	 */
	public StringBuilder toNoMadContent(int threadDumpId, Map<String, List<String>> leprechaunTrap, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder notices = new StringBuilder();
		List<String[]> rows = new ArrayList<>();
		for (FThread finalizer : finalizers(threads(threadDumpId))) {
			// Frames are scanned from the top. The first finalize method outside the java, jdk and
			// sun packages gives the class, e.g. "com.acme.Conn.finalize" gives "com.acme.Conn".
			String finalizeClass = finalizer.getStackTrace().getStackLines().stream()
					.map(line -> ThreadUtil.getMethodName(line, finalizer.isForcedFormatted()))
					.filter(method -> method != null && method.endsWith(".finalize") && !method.matches("(java|jdk|sun)\\..*"))
					.map(method -> method.substring(0, method.lastIndexOf('.'))).findFirst().orElse(null);
			// The match with the trap map is by smart name, the same key toLeprechaunTrapContent
			// stores.
			if (finalizeClass != null && leprechaunTrap.values().stream().noneMatch(trapped -> trapped.contains(finalizer.getSmartName()))) {
				notices.append(add(pc, PCDescriptionFactory.buildNoMadFinalizerDesc(finalizeClass, pc, threadDumpId)));
				rows.add(new String[] {link(finalizer, threadDumpId), Entities.escape(finalizeClass), Beautician.shortVersion(finalizer.getStackTrace())});
			}
		}
		return notices.append(table("nomad", "The Finalizer thread runs no application finalize() method.", rows, "Thread", "Class", "Stack trace"));
	}

	/**
	 * Deep recursion: one method stands many times in a thread's stack.
	 */
	public StringBuilder toAthleteContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder notices = new StringBuilder();
		List<String[]> rows = new ArrayList<>();
		for (FThread thread : threads(threadDumpId)) {
			// Each method's occurrences in one stack are counted, and only the most frequent one
			// with 50 or more is reported. With 120 "a.B.walk" and 60 "a.B.visit", only walk gets
			// a notice, so each thread has at most one row.
			thread.getStackTrace().getStackLines().stream().map(line -> ThreadUtil.getMethodName(line, thread.isForcedFormatted()))
					.filter(Objects::nonNull).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
					.entrySet().stream().filter(entry -> entry.getValue() >= RECURSION_DEPTH).max(Map.Entry.comparingByValue()).ifPresent(entry -> {
						notices.append(add(pc, PCDescriptionFactory.buildDeepRecursionDescription(thread, entry.getKey(), pc, request, anchor(thread, threadDumpId))));
						rows.add(new String[] {link(thread, threadDumpId), Entities.escape(entry.getKey()), String.valueOf(entry.getValue())});
					});
		}
		return notices.append(table("athlete", "No thread is recursing deeply.", rows, "Thread", "Method", "Times in stack"));
	}

	/**
	 * Repetitive strain injury: many threads with the same stack trace.
	 */
	public StringBuilder toRepeatingStackTraceContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder notices = new StringBuilder();
		List<String[]> rows = new ArrayList<>();
		// The key is the whole frame list, and lists are equal when their frames are equal in
		// order. Threads with no state or no frames get a null key and are left out, so every
		// group's first thread has at least one frame.
		group(threads(threadDumpId), thread -> thread.getState() == null || thread.getStackTrace().getStackLines().isEmpty() ? null
				: thread.getStackTrace().getStackLines()).values().stream().filter(threads -> threads.size() >= RSI_THREADS).forEach(threads -> {
					// The first thread in dump order stands for the group in the anchor, state and
					// stack shown.
					ProblemCountDescription pcDesc = rsiDescription(threads, anchor(threads.get(0), threadDumpId), pc);
					notices.append(add(pc, pcDesc));
					rows.add(new String[] {String.valueOf(threads.size()), String.valueOf(threads.get(0).getState()), pcDesc.getDescription(),
							Beautician.shortVersion(threads.get(0).getStackTrace())});
				});
		return notices.append(table("rsi", "No stack trace is shared by " + RSI_THREADS + " threads or more.", rows, "Threads", "State", "Finding", "Stack trace"));
	}

	/**
	 * The case is chosen from the group's first thread, and the severity from the group's size.
	 * BLOCKED splits into class loading, UUID and general. Any other state that is not RUNNABLE
	 * counts as waiting. RUNNABLE splits into socket read, a native top frame, and the rest, which
	 * gets no severity argument.
	 */
	private static ProblemCountDescription rsiDescription(List<FThread> threads, String anchor, ProblemPrinter pc) {
		FThread thread = threads.get(0);
		if (thread.getState() == Thread.State.BLOCKED) {
			return ThreadUtil.isClassLoaderThread(thread) ? PCDescriptionFactory.buildBlockedClassLoadingRSIDescription(severity(threads), threads, anchor, pc)
					: ThreadUtil.hasFrame(thread, "java.util.UUID.randomUUID") ? PCDescriptionFactory.buildBlockedUUIDRSIDescription(severity(threads), threads, anchor, pc)
					: PCDescriptionFactory.buildBlockedGeneralRSIDescription(severity(threads), threads, anchor, pc);
		}
		if (thread.getState() != Thread.State.RUNNABLE) {
			return PCDescriptionFactory.buildWaitingRSIDescription(severity(threads), threads, anchor, pc);
		}
		if (ThreadUtil.hasFrame(thread, "java.net.SocketInputStream.socketRead0") || ThreadUtil.hasFrame(thread, "sun.nio.ch.NioSocketImpl.read")) {
			return PCDescriptionFactory.buildSocketReadRSIDescription(severity(threads), threads, anchor, pc);
		}
		// The group key leaves out empty stacks, so the first frame always exists here.
		return thread.getStackTrace().getStackLines().get(0).contains("(Native Method)")
				? PCDescriptionFactory.buildNativeRSIDescription(severity(threads), threads, anchor, pc)
				: PCDescriptionFactory.buildRunnableRSIDescription(threads, anchor, pc);
	}

	/**
	 * The methods that working (RUNNABLE or BLOCKED) threads execute; many on one is "all roads
	 * lead to Rome".
	 */
	public StringBuilder toTopMethodsContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder notices = new StringBuilder();
		List<String[]> rows = new ArrayList<>();
		// A working thread with no frames has a null current method and is left out. Every method
		// gets a row, largest group first.
		group(threads(threadDumpId), thread -> thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED
				? thread.getCurrentMethodName() : null).forEach((method, threads) -> {
					// A notice needs 5 or more threads on the method; smaller groups only get a
					// row.
					if (threads.size() >= TOP_METHOD_THREADS) {
						notices.append(add(pc, PCDescriptionFactory.buildLastExecutedMethodsDescription(severity(threads), threads,
								anchor(threads.get(0), threadDumpId), ThreadUtil.getUIMethodName(method), pc)));
					}
					rows.add(new String[] {Entities.escape(method), String.valueOf(threads.size())});
				});
		return notices.append(table("topMethods", "No thread is working.", rows, "Method", "Threads"));
	}

	/**
	 * Several scavengers: the number of garbage collection threads.
	 */
	public StringBuilder toGCThreadsContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		List<FThread> gcThreads = threads(threadDumpId).stream().filter(thread -> GCThreadType.parseGCThreadType(thread.getName()) != null)
				.collect(Collectors.toList());
		StringBuilder notices = new StringBuilder();
		// For example, 25 GC threads give a warning and 40 give a danger; the table lists each
		// collector type with its count.
		if (gcThreads.size() >= GC_THREADS_WARNING) {
			notices.append(add(pc, PCDescriptionFactory.buildScavengerDescription(gcThreads.size() >= GC_THREADS_DANGER ? Severity.DANGER : Severity.WARNING,
					gcThreads, pc, threadDumpId)));
		}
		List<String[]> rows = new ArrayList<>();
		group(gcThreads, thread -> GCThreadType.parseGCThreadType(thread.getName()))
				.forEach((type, threads) -> rows.add(new String[] {type.name(), String.valueOf(threads.size())}));
		return notices.append(table("gcThreads", "No garbage collection threads in this dump.", rows, "GC threads", "Count"));
	}

	/**
	 * The traffic jam: each thread at the end of a chain of lock waits, with the names of all the
	 * threads waiting behind it. Chains that end in a deadlock are left to the deadlock sections.
	 */
	public Map<String, List<String>> buildTransitiveNodes(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		Map<FThread, List<FThread>> jams = new LinkedHashMap<>();
		for (FThread thread : result.getThreadDump().getThreads()) {
			FThread root = thread;
			FThread next;
			Set<FThread> seen = new HashSet<>();
			// The chain of lock owners is followed until a thread has no blocker, or until a
			// thread comes round again. In that second case next stays non-null, so chains that
			// loop into a deadlock are dropped by the check below.
			while ((next = result.getBlockingThread(root)) != null && seen.add(root)) {
				root = next;
			}
			// A thread that waits on nothing ends with root equal to itself and is skipped. If A
			// waits on B, B waits on C, and C waits on nothing, then C gets [A, B].
			if (next == null && root != thread) {
				jams.computeIfAbsent(root, key -> new ArrayList<>()).add(thread);
			}
		}
		Map<String, List<String>> nodes = new LinkedHashMap<>();
		jams.forEach((root, blocked) -> {
			ProblemCountDescription pcDesc = PCDescriptionFactory.buildTrafficJamDescription(root, blocked.size(),
					blocked.size() > 1 ? " threads are" : " thread is", anchor(root, threadDumpId), pc);
			// The factory decides from the count whether the jam matters; a description with
			// severity NONE is not counted, but its names still go into the map.
			if (pcDesc.getSeverity() != Severity.NONE) {
				pc.addProblemCount(pcDesc);
			}
			nodes.put(root.getSmartName(), blocked.stream().map(FThread::getSmartName).collect(Collectors.toList()));
		});
		return nodes;
	}

	public StringBuilder buildLengthyContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		List<FThread> lengthy = threads(threadDumpId).stream().filter(thread -> thread.getStackTrace().getStackLines().size() > LENGTHY_FRAMES)
				.collect(Collectors.toList());
		StringBuilder notices = new StringBuilder();
		if (!lengthy.isEmpty()) {
			// One notice covers all the lengthy threads, and it links to the first of them in dump
			// order.
			notices.append(add(pc, PCDescriptionFactory.buildLengthStackDescription(lengthy.size(), new StringBuilder(anchor(lengthy.get(0), threadDumpId)), pc)));
		}
		List<String[]> rows = lengthy.stream().map(thread -> new String[] {link(thread, threadDumpId),
				String.valueOf(thread.getStackTrace().getStackLines().size())}).collect(Collectors.toList());
		return notices.append(table("lengthy", "No stack is longer than " + LENGTHY_FRAMES + " frames.", rows, "Thread", "Frames"));
	}

	public StringBuilder toWeblogicThreadStatesContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		Map<WeblogicThreadState, List<FThread>> states = group(threads(threadDumpId), thread -> WeblogicThreadState.parse(thread.getName()));
		StringBuilder notices = new StringBuilder();
		// Only STUCK threads raise a problem, carrying their count; the other states just get
		// rows.
		if (states.containsKey(WeblogicThreadState.STUCK)) {
			notices.append(add(pc, PCDescriptionFactory.buildWeblogicStuckDescription(states.get(WeblogicThreadState.STUCK).size(),
					String.valueOf(threadDumpId), pc, request)));
		}
		List<String[]> rows = new ArrayList<>();
		states.forEach((state, threads) -> rows.add(new String[] {state.name(), String.valueOf(threads.size())}));
		return notices.append(table("weblogicStates", "No WebLogic execute threads in this dump.", rows, "WebLogic state", "Threads"));
	}

	public StringBuilder toExceptionContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return ExceptionHTMLBuilder.toProblemContent(getResult(threadDumpId), threadDumpId, pc, request);
	}

	/**
	 * Thread pools, known by names that differ only in a trailing number ("pool-1-thread-3"); a
	 * pool that is nearly all idle or largely blocked is a problem.
	 */
	public StringBuilder toThreadGroupContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder notices = new StringBuilder();
		List<String[]> rows = new ArrayList<>();
		group(threads(threadDumpId), FastThreadHTMLReporter::poolName).forEach((pool, threads) -> {
			// A single thread is not a pool, and its group gets no row.
			if (threads.size() < 2) {
				return;
			}
			List<FThread> blocked = threads.stream().filter(thread -> thread.getState() == Thread.State.BLOCKED).collect(Collectors.toList());
			double idlePercentage = 100.0 * count(threads, Thread.State.WAITING, Thread.State.TIMED_WAITING) / threads.size();
			double blockedPercentage = 100.0 * blocked.size() / threads.size();
			// The idle check comes first, so a pool gets at most one notice. For example, 10
			// threads all waiting give 100%, over 90, so the pool is idle; 6 blocked out of 10
			// give 60%, so it is blocked. Since 50% of at least 5 threads is at least one thread,
			// blocked.get(0) exists here.
			if (threads.size() >= POOL_THREADS && idlePercentage > 90) {
				notices.append(add(pc, PCDescriptionFactory.buildThreadPoolDesc(pc, pool, idlePercentage, threads.size())));
			} else if (threads.size() >= POOL_THREADS && blockedPercentage >= 50) {
				notices.append(add(pc, PCDescriptionFactory.buildThreadPoolBlockedDesc(pc, pool, anchor(blocked.get(0), threadDumpId), blockedPercentage, threads.size())));
			}
			rows.add(new String[] {Entities.escape(pool), String.valueOf(threads.size()), String.valueOf(count(threads, Thread.State.RUNNABLE)),
					String.valueOf(count(threads, Thread.State.WAITING, Thread.State.TIMED_WAITING)), String.valueOf(blocked.size())});
		});
		return notices.append(table("threadPool", "No thread pools in this dump.", rows, "Pool", "Threads", "Runnable", "Waiting", "Blocked"));
	}

	private static String poolName(FThread thread) {
		// Trailing digits and the separators before them are cut, so "pool-1-thread-3" gives
		// "pool-1-thread". A name without trailing digits, or one made only of them, gives null
		// and joins no pool.
		String pool = thread.getName().replaceFirst("[-_#\\s]*\\d+$", "");
		return pool.isEmpty() || pool.equals(thread.getName()) ? null : pool;
	}

	/**
	 * The viewer's own patterns to look for: the program stores none, so the section is empty.
	 */
	public StringBuilder toMyPatterns(int threadDumpId, HttpServletRequest request) {
		return new StringBuilder();
	}
}
