/*
 * Builds the report texts that describe each problem found while analysing a thread dump. Each
 * builder first asks the ProblemPrinter for a ProblemCountDescription with a severity and a
 * Pattern, which gives it a counter. That counter is written into caller-supplied hyperlinks by
 * rewriting a bare "pc" placeholder. The builder then fills the inline, detailed, header and API
 * texts, and for some problems a YC header text, from the string constants below, swapping
 * placeholder tokens such as <A>, <A2>, <M>, <P> and <C>. Thread, method, class and lock names are
 * HTML-escaped with jsoup before they go into those texts.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.entity.CallOrigin;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.JVMThreadType;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.WeblogicThreadState;
import com.renvalor.fastthread.util.CallOriginFinder;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;

/**
 * 
 * This PC Description builder is for top level problems.
 * 
 * Description builder for all the problems found during thread dump analysis
 * Suppose "thread-X is reading from socket. Examine their stack trace" is a
 * description for socket read problem. All the following 4 description are needed
 * for this particular problem.
 *
 * a) api-desc --> it's plain text. It is shown when thread dump is uploaded
 * through API
 * 
 * b) inline-desc --> it's plain text. It is shown in the below graph structure.
 * 
 * c) detailed-desc --> it's plain text. Shown right below the threads stack
 * trace. For example, Traffic jam problem has it's own detailed description
 * "thread-X is stuck on some method. As a result other X threads..."
 * 
 * d) header-desc --> html content.
 * 
 * Most of the description are static English description. Some are dynamic
 * input driven.
 * 
 * 
 */
public class PCDescriptionFactory {

	/**
	 * Shared by every builder's catch block, which logs "Failed to build description" with the
	 * exception details instead of rethrowing, so a failure during text assembly does not reach
	 * the caller.
	 */
	private static final Logger s_logger = LogManager.getLogger(PCDescriptionFactory.class);

	/**
	 * Placeholder tokens embedded in the message constants. <A> becomes an opening anchor tag
	 * built by the caller or by buildAnchorTag. <A2> becomes the tutorial link, <M> an escaped
	 * method, class, lock or thread name, <P> a CPU percentage and <C> a GC thread count. Only <A>
	 * and <M> go through doTokenReplacement; the builders swap the others with plain
	 * String.replace.
	 */
	public static final String ANCHOR = "<A>";
	public static final String ANCHOR_2 = "<A2>";
	public static final String METHOD = "<M>";
	public static final String PERCENTAGE = "<P>";
	public static final String COUNT = "<C>";
	/**
	 * Prompts that contain <A> end in "</u></a>", so the substituted anchor supplies only the
	 * opening tag, sometimes followed by "<u>". The NO_ANCHOR variants go into detailed texts,
	 * which are shown directly above the stack trace and need no link.
	 */
	public static final String EXAMINE_BELOW_STACK_TRACE_NO_ANCHOR = "Examine below stack trace.";
	public static final String EXAMINE_STACK_TRACE = "Examine their <A>stack trace.</u></a>";
	public static final String EXAMINE_STACK_TRACE_SINGULAR = "Examine it's <A>stack trace.</u></a>";
	public static final String EXAMINE_STACK_TRACE_SUPPOSED_TODO = "Examine their <A> stack trace</u></a>, to make sure threads are doing what it is supposed to do.";
	public static final String EXAMINE_STACK_TRACE_SUPPOSED_TODO_SINGULAR = "Examine it's <A> stack trace</u></a>, to make sure thread is doing what it is supposed to do.";
	public static final String EXAMINE_STACK_TRACE_LOCK_NOT_RELEASED = "Examine <A> it's stack trace </u></a> to see why lock is not released. ";
	public static final String EXAMINE_STACK_TRACE_LOCK_NOT_RELEASED_NO_ANCHOR = "Examine below stack trace to see why lock is not released. ";
	public static final String EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR = "Examine their stack trace, to make sure threads are doing what it is supposed to do.";
	public static final String EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR_SINGULAR = "Examine it's stack trace, to make sure thread is doing what it is supposed to do.";
	public static final String CAUSED_BECAUSE_STACK_TRACE = "It's caused because of this <A> stack trace.</u></a>";
	public static final String EXAMINE_STACK_TRACE_2 = "it's caused because of this <A> stack trace.</u></a>";
	public static final String EXAMINE_STACK_TRACE_2_NO_ANCHOR = "it's caused because of below stack trace.</u></a>";
	/**
	 * Starts and ends with a space so it can sit between a sentence ending in "." and an examine
	 * prompt, as in the BLOCKED_RSI and ATHEROSCLEROSIS message families built further down.
	 */
	public static final String PROLONGED_BLOCKED = " If threads are BLOCKED for a prolonged period, your application may become unresponsive. ";
	/**
	 * Plural and singular socket-read phrases. Both start with a space because the builders
	 * prepend a thread count, e.g. "3" + " " + WAITING_EXTERNAL_SYSTEM for three blocked threads.
	 */
	public static final String WAITING_EXTERNAL_SYSTEM = " threads are stuck waiting for response from external system. It can slow down transactions. ";
	public static final String WAITING_EXTERNAL_SYSTEM_1 = " thread is stuck waiting for response from external system. It may slow down transactions. ";
	/**
	 * Link target swapped in for the <A2> token of the socket-read messages. The builders wrap it
	 * in an anchor with target "_blank", so it opens in a new tab.
	 */
	public static final String SOCKET_READ_TUTORIAL = "https://blog.fastthread.io/2018/09/02/threads-stuck-in-java-net-socketinputstream-socketread0";
	public static final String SOCKET_READ_RESOLUTION = "Here are the tips to resolve<A2><u> this problem.</u></a>";
	public static final String SOCKET_READ_EXAMINE_STACK_TRACE = "<A>Examine their stacktrace</u></a>. Here are tips to resolve <A2>this problem.</u></a>";
	public static final String SOCKET_READ_EXAMINE_STACK_TRACE_NO_ANCHOR = "Examine below stacktrace. Here are tips to resolve <A2>this problem.</u></a>";
	public static final String FINALIZER_TUTORIAL = "https://blog.fastthread.io/2015/11/20/thread-dump-analysis-pattern-leprechaun-trap/";
	public static final String HASH_TABLE_SOLUTION = "Here are the <a href='https://blog.ycrash.io/2022/04/15/java-hashtable-hashmap-concurrenthashmap-performance-impact/' target='_blank'><u>potential solutions</u></a> to address this problem.";

	/* Weblogic related descriptions */
	public static final String WEBLOGIC_STUCK_THREADS_API_MSG = " in STUCK state. Threads that are taken out of the pool and not returned after a specified time period are marked as STUCK threads. It may or may not be a problem. ";
	/**
	 * The stuck-thread messages begin with " in STUCK state". buildWeblogicStuckDescription
	 * prefixes them with the count and " thread is " or " threads are ". Only this inline variant
	 * carries <A>; the detailed and API variants stay plain text.
	 */
	public static final String WEBLOGIC_STUCK_THREADS_INLINE_MSG = " in STUCK state. Threads that are taken out of the pool and not returned after a specified time period are marked as STUCK threads. It may or may not be a problem. Study <A><u>their stacktrace</u></a> to understand it's behaviour.";
	public static final String WEBLOGIC_STUCK_THREADS_DETAILED_MSG = " in STUCK state. Threads that are taken out of the pool and not returned after a specified time period are marked as STUCK threads. It may or may not be a problem. Study the below stacktrace to understand it's behaviour.";

	/**
	 * Each deadlock trio holds API text with no link, inline text that points to the threads
	 * listed below, and header text whose <A> the builder fills twice: once with an in-page anchor
	 * and once with a link to the thread report page.
	 */
	public static final String CIRCULAR_DEADLOCK_API_MSG = "Application is suffering from multi-level threads deadlock. ";
	public static final String CIRCULAR_DEADLOCK_MSG = "Application is suffering from multi-level threads deadlock. Below are the threads that are causing the deadlock";
	public static final String CIRCULAR_DEADLOCK_HEADER_MSG = "Application is suffering from multi-level threads deadlock. <A><u>Here are the threads</u></a> that are causing the deadlock";
	public static final String DEADLOCK_API_MSG = "The application is suffering from deadlock. ";
	public static final String DEADLOCK_MSG = "The application is suffering from deadlock. Below are the threads that are causing the deadlock";
	public static final String DEADLOCK_HEADER_MSG = "The application is suffering from deadlock. <A><u>Here are the threads</u></a> that are causing the deadlock";

	/** Messages *************************/
	public static final String SEVERAL_SCAVENGERS_PROBLEM_INLINE_MSG = "There are <span class='alert_text'><b><C> Garbage Collection(GC) Threads</b></span>. This is a very high number of GC Threads. It may affect the application's performance. ";
	/**
	 * The header variants reuse the inline wording but turn "number of GC Threads" into a link
	 * through <A>. <C> is replaced with the size of the GC thread list. buildScavengerDescription
	 * also derives the API text from these header variants by stripping their markup with jsoup.
	 */
	public static final String SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG = "There are <b><C> Garbage Collection(GC) Threads</b></span>. This is a very high <A><u>number of GC Threads</u></a>. It may affect the application's performance.";
	public static final String SEVERAL_SCAVENGERS_WARNING_INLINE_MSG = "There are <span class='alert_text'><b><C> Garbage Collection(GC) Threads</b></span>. This might be a high number of GC Threads. It may affect the application's performance. ";
	public static final String SEVERAL_SCAVENGERS_WARNING_HEADER_MSG = "There are <b><C> Garbage Collection(GC) Threads</b></span>. This might be a high <A><u>number of GC Threads</u></a>. It may affect the application's performance. ";
	/**
	 * Appended to the inline and both header texts of the several-scavengers description, but not
	 * to its API text. The relative link points to a recommendations page next to the report.
	 */
	public static final String FT_RECOMMENDATIONS_PAGE = "Follow <a href='./ft-recommendations/high-gc-threads.jsp' target='_blank'><u>these steps to resolve this problem.</u></a>";

	/**
	 * Messages about finalize(). <M> receives the escaped class name. Only the header variant
	 * carries <A>, so the inline and API passes give doTokenReplacement a null anchor.
	 */
	public static final String NO_MAD_API_DESC = "finalize() method is implemented in <b><M></b> class. Poorly implemented finalize() method will degrade entire application's performance. ";
	public static final String NO_MAD_INLINE_DESC = "finalize() method is implemented in <b><M></b> class. Poorly implemented finalize() method will degrade entire application's performance. Make sure it is properly implemented. To learn about consequences of poorly implemented finalize() method <a href='https://blog.fastthread.io/2015/11/20/thread-dump-analysis-pattern-leprechaun-trap/'><u>visit here.</u></a>";
	public static final String NO_MAD_HEADER_DESC = "finalize() method is implemented in <A><u><M></u></a> class. Poorly implemented finalize() method will degrade entire application's performance. ";

	public static final String ADDITIVES_MSG = "New threads are starting to block. It's an indication that lock is not getting released";

	/**
	 * Each Leprechaun message starts with a space because buildLeprechaunDesc prepends the
	 * blocking thread's escaped name. <M> receives the escaped lock details.
	 */
	public static final String LEPRECHAUN_API_MESSAGE = " thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. ";
	public static final String LEPRECHAUN_HEADER_MESSAGE = " thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. Examine <A> it's stack trace </u></a> to see why lock is not released. ";
	public static final String LEPRECHAUN_INLINE_MESSAGE = " thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED as shown in the below graph. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. Examine <A> it's stack trace </u></a> to see why lock is not released. ";
	public static final String LEPRECHAUN_DETAILED_MESSAGE = " thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED as shown in the below graph. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. Examine below stack trace to see why lock is not released. ";

	/**
	 * Top-data texts. <M> takes the thread's smart name and <P> the formatted CPU share. The GC
	 * and compiler variants replace the generic inline advice when the busy thread is one of those
	 * JVM threads.
	 */
	public static final String THREAD_CONSUMING_HIGH_CPU = "thread is consuming high CPU ";
	public static final String THREAD_CAUSING_CPU_SPIKE_UP = "thread is consuming high CPU <P>";
	public static final String TOP_DATA_API_MESSAGE = "<b><M></b> thread is consuming high CPU <P>";
	public static final String TOP_DATA_HEADER_MESSAGE = "<b><M></b> thread is consuming high CPU <P>Examine it's <A>stack trace.</u></a>";
	public static final String TOP_DATA_INLINE_MESSAGE = "This thread is causing CPU consumption to spike up. Examine it's stacktrace given below.";
	public static final String TOP_DATA_DETAILED_MESSAGE = "Below thread is causing CPU consumption to spike up. Examine below stack trace.";
	public static final String TOP_DATA_GC_THREAD_INLINE_MESSAGE = "High CPU usage is caused by heavy garbage collection activity. To reduce garbage collection activity, please follow the <a href='https://blog.ycrash.io/2023/06/27/how-to-reduce-cpu-consumption-caused-by-garbage-collection/' target='_blank'>tips given here</a>";
	public static final String TOP_DATA_COMPILER_THREAD_INLINE_MESSAGE = "High CPU usage is caused by heavy JIT (Just In Time) compilation. To reduce JIT compilation activity, please follow the <a href='https://blog.ycrash.io/2022/05/26/jvm-c1-c2-compiler-thread-high-cpu-consumption/' target='_blank'>tips given here</a>";

	/**
	 * The exception prompts are appended after the error message that the ExceptionCode produces.
	 * Only the header prompt carries <A>.
	 */
	public static final String EXCEPTION_EXAMINE_HEADER_MESSAGE = " Examine it's <A> stack trace.</u></a>";
	public static final String EXCEPTION_EXAMINE_INLINE_MESSAGE = " Examine it's stacktrace given below.";
	public static final String EXCEPTION_EXAMINE_API_MESSAGE = " Examine it's stacktrace.";

	public static final String THREAD_POOL_HEADER_MESSAGE = "More than 90% of threads in the ";
	public static final String THREAD_POOL_HYPERLINK_MESSAGE = " pool aren't doing any work. Consider resizing <a href=\"#threadPool\"><u>this thread pool.</u></a>";
	public static final String THREAD_POOL_MESSAGE = " pool aren't doing any work. Consider resizing this thread pool.";

	public static final String THREAD_POOL_BLOCKED_HEADER_MESSAGE = "pool are BLOCKED.";
	public static final String THREAD_POOL_BLOCKED_EXAMINE = " Examine it's <A> stack trace.</u></a>";

	/**
	 * buildThreadsPaused uses this text unchanged for all four description variants. It contains
	 * its own complete link, so it has no token to replace.
	 */
	public static final String THREADS_PAUSED = "Application threads are paused. It happens when there is heavy Garbage Collection activity or memory leak. To learn about Garbage collection tuning/troubleshooting <a href='https://www.youtube.com/watch?v=6G0E4O5yxks' target='_blank'><u>click here</u></a>.";

	/* Constants used for generating RSI description findings */
	public static final String RSI_NOTE = "(Note: If your application is unresponsive or poorly responding, it might be caused because these threads).";
	/**
	 * In the RSI socket-read suffixes, the inline suffix has both <A> (stack trace) and <A2>
	 * (tutorial). The detailed suffix keeps only <A2>, because that text is printed right above
	 * the stack trace.
	 */
	public static final String SOCKET_READ_RSI_INLINE_MSG_SUFFIX = " Examine it's <A> stack trace.</u></a> Here are the tips to resolve<A2><u> this problem.</u></a>";
	public static final String SOCKET_READ_RSI_DETAILED_MSG_SUFFIX = " Examine it's stack trace given below. Here are the tips to resolve<A2><u> this problem.</u></a>";
	public static final String BLOCKED_RSI_API_MSG_RCA = " threads are BLOCKED on ";

	/**
	 * Returns an opening anchor tag pointing to the problem, e.g. <a href="#123">,
	 * or to the problem inside the thread report when isYCHeader is set.
	 * 
	 * @param threadDumpId
	 * @param pcDesc
	 * @param isYCHeader
	 * @return
	 */
	public static String buildAnchorTag(Integer threadDumpId, ProblemCountDescription pcDesc, boolean isYCHeader) {
		// Returns an opening tag only; the message constants supply "</u></a>". With isYCHeader
		// the link targets the thread report page: dump 42 and counter 7 give
		// "ft-thread-report.jsp?dumpId=42#7". Otherwise it is just "#7" within the current page.
		// The counter is read from pcDesc, so the description must already be built.
		if (isYCHeader)
			return "<a href='ft-thread-report.jsp?dumpId=" + threadDumpId + "#" + pcDesc.getCounter() + "'>";
		else
			return "<a href='#" + pcDesc.getCounter() + "'>";
	}

	/**
	 * Replaces every occurrence of <A> with anchor and of <M> with method. The other tokens (<A2>,
	 * <P>, <C>, <ORIGIN>) pass through unchanged. Example: ("Examine <A>x</u></a>", "<a
	 * href='#3'>", null) gives "Examine <a href='#3'>x</u></a>", with any <M> left as it is.
	 */
	public static String doTokenReplacement(String text, String anchor, String method) {
		if (StringUtil.isValid(anchor))
			text = text.replace(ANCHOR, anchor);
		/**
		 * Null or empty replacement values are skipped, the token is left as it is.
		 */
		if (StringUtil.isValid(method))
			text = text.replace(METHOD, method);

		return text;
	}

	private static String escapeHtml(String text) {
		// Uses jsoup's Entities.escape, so characters such as < and & in names taken from the dump
		// are shown as text rather than read as markup. A null input is returned as null without
		// calling jsoup.
		return text == null ? null : Entities.escape(text);
	}

	/**
	 * Text describing how many held locks by thread before getting stuck.
	 * 
	 * @param blockingThread
	 * @return
	 */
	protected static StringBuilder heldLocksDetails(FThread blockingThread) {
		// The builder is returned even when empty, so callers can append the result
		// unconditionally; an empty result adds nothing to the sentence.
		StringBuilder content = new StringBuilder();

		try {
			List<Lock> heldLocks = blockingThread.getHeldLocks();
			if (heldLocks == null || heldLocks.size() == 0) {
				return content;
			}

			// Writes the count with singular or plural wording. For three held locks this starts "
			// Before getting stuck, this thread obtained <b>3 locks</b> (".
			content
				.append(" Before getting stuck, this thread obtained ")
				.append("<b>" + blockingThread.getHeldLocks().size())
				.append(blockingThread.getHeldLocks().size() > 1 ? " locks" : " lock")
				.append("</b> (");

			// counter limits how many lock names are listed. insertComma stays false for the first
			// entry, so a separator comes only between entries.
			int counter = 0;
			boolean insertComma = Boolean.FALSE;

			for (Lock heldLock : heldLocks) {
				++counter;

				// At most two lock names are printed. Reaching a third writes "..." and stops the
				// loop. Locks A, B and C therefore give "(A lock, B lock...) and never released
				// it."
				if (counter > 2) {
					content.append("...");
					break;
				}
				if (insertComma)
					content.append(", ");
				else
					insertComma = Boolean.TRUE;

				content.append(escapeHtml(heldLock.getLockDetails()) + " lock");
			}

			// A fresh empty builder is returned on any exception, so partly written lock text
			// never leaks into the traffic-jam sentence.
			content.append(") and never released it.");
		} catch (Exception e) {
			// Do nothing. Held Locks valid or not, definitely Not a blocker
			return new StringBuilder();
		}

		return content;
	}

	/***
	 * Build PC Description for the Traffic Jam problem
	 **/
	public static ProblemCountDescription buildTrafficJamDescription(FThread blockingThread, int blockedThreadCount, String threadStringText, String hyperlink,
			ProblemPrinter pc) {

		// Severity follows the number of blocked threads: 12 gives DANGER, 8 gives WARNING, and 5
		// or fewer gives NONE. In the NONE case the description is constructed directly with
		// counter -1 instead of being requested from pc.
		ProblemCountDescription pcDesc = null;

		if (blockedThreadCount > 10)
			pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.TRAFFIC_JAM);
		else if (blockedThreadCount > 5)
			pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.TRAFFIC_JAM);
		else
			pcDesc = new ProblemCountDescription(Severity.NONE, Pattern.TRAFFIC_JAM, -1);

		// The caller's hyperlink carries a bare "pc" that becomes "pc=<counter>", or "pc=-1" when
		// severity is NONE. String.replace rewrites every "pc" substring, so the hyperlink must
		// contain it only once.
		try {
			/**
			 * Point the hyperlink to this problem's counter
			 **/
			hyperlink = hyperlink.replace("pc", "pc=" + pcDesc.getCounter());

			// The shared opening sentence names the blocking thread and its current method, adds
			// any held-lock details, then puts the blocked count and threadStringText in bold.
			// Each variant below starts from a copy made with new StringBuilder(commonText), so
			// appending to one variant never changes the others.
			StringBuilder commonText = new StringBuilder("'" + escapeHtml(blockingThread.getSmartName()) + "' ")
				.append("thread is stuck on ").append(escapeHtml(blockingThread.getUICurrentMethodName())).append(".")
				.append(heldLocksDetails(blockingThread))
				.append(" Due to that ").append("<b>" +blockedThreadCount + threadStringText + "</b>").append(" BLOCKED ");
			
			StringBuilder solution = new StringBuilder();
			// The class-loader check runs first, so a thread matching both checks gets the
			// class-loading link. A thread matching neither leaves solution empty, and every
			// variant then ends without a solution link.
			if(ThreadUtil.isClassLoaderThread(blockingThread)) {
				solution.append(CLASS_LOADING_SOLUTION);
			} else if(ThreadUtil.isHashTableThread(blockingThread)) {
				solution.append(HASH_TABLE_SOLUTION);
			}

			/**
			 * AS shown in the below graph
			 * If threads are BLOCKED ...
			 * Examine 'JSQL' to see why it is BLOCKED
			 */
			StringBuilder inlineDescription = new StringBuilder(commonText)
				.append("as shown in the below graph. If threads are BLOCKED for a prolonged period, your application can become unresponsive.") // If threads are BLOCKED ...
				.append(" Examine '" + escapeHtml(blockingThread.getSmartName()) + "'" + hyperlink).append(" to see why it is BLOCKED. ").append(solution);

			/**
			 * As shown in the below graph
			 * If threads are BLOCKED ...
			 * Examine below stacktrace to see why it is BLOCKED.
			 */
			StringBuilder detailedDescription = new StringBuilder(commonText)
				.append("as shown in the below graph. If threads are BLOCKED for a prolonged period, you application can become unresponsive.") // If threads are BLOCKED
				.append(" Examine below stacktrace to see why it is BLOCKED. ").append(solution);

			/**
			 * Here is the threads and it's stacktrace that are causing this problem.
			 */
			String headerDescription = new StringBuilder(commonText)
				.append("as shown in this ").append("<A></u></a>.")
				.append(" If threads are BLOCKED for a prolonged period, your application can become unresponsive. ").append(solution).toString();

			// The header text holds "<A></u></a>", which is filled here with the already
			// counter-adjusted hyperlink. The inline text concatenates the hyperlink directly, so
			// it needs no token pass.
			headerDescription = doTokenReplacement(headerDescription, hyperlink, null);

			/**
			 * Common text only, without hyperlinks.
			 */
			String apiDescription = new StringBuilder(commonText).append(".").toString();

			/***
			 * Final Description calculated after replacing anchor token with hyperlink
			 */
			pcDesc.setDescription(inlineDescription.toString());
			pcDesc.setDetailedDescription(detailedDescription.toString());
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setApiDescription(apiDescription);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/***
	 * ---------------------------------------------------------
	 * Builds PC Description for the Weblogic Stuck Thread section
	 */
	public static ProblemCountDescription buildWeblogicStuckDescription(int stuckThreadsCount, String dumpId, ProblemPrinter pc,
			HttpServletRequest request) {

		// The stuck-thread finding always gets WARNING severity, whatever the count.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.WEBLOGIC_STUCK_THREADS);

		try {
			/* Assemble description text */

			String problemTextPrefix = " threads are ";
			// Only exactly one thread gets the singular wording. A count of 0 keeps the plural "
			// threads are ".
			if (stuckThreadsCount == 1) {
				problemTextPrefix = " thread is ";
			}

			// Builds a new-tab link to the same-state threads page, filtered on the STUCK state,
			// for this dump, with ReportURL.ycParam(request) appended. Its bare "&pc&" is then
			// rewritten to "&pc=<counter>&", e.g. "&pc=5&".
			String anchorTag = "<a href='same-state-threads.jsp?state=" + WeblogicThreadState.STUCK + "&pc&dumpId=" + dumpId + ReportURL.ycParam(request)
				+ "' target='_blank'>";
			anchorTag = anchorTag.replace("pc", "pc=" + pcDesc.getCounter());
			// The count is prefixed to each message, e.g. 3 gives "3 threads are" followed by the
			// STUCK state text. Only the inline text gets the anchor.
			String inlineDesc = stuckThreadsCount + problemTextPrefix + WEBLOGIC_STUCK_THREADS_INLINE_MSG;
			inlineDesc = doTokenReplacement(inlineDesc, anchorTag, null);
			String detailedDesc = stuckThreadsCount + problemTextPrefix + WEBLOGIC_STUCK_THREADS_DETAILED_MSG;
			String apiDesc = stuckThreadsCount + problemTextPrefix + WEBLOGIC_STUCK_THREADS_API_MSG;

			/***
			 * Final Description calculated after replacing anchor token with hyperlink
			 */
			pcDesc.setDescription(inlineDesc);
			// The header reuses the linked inline text. No YC header text is set for this finding.
			pcDesc.setHeaderDescription(inlineDesc);
			pcDesc.setDetailedDescription(detailedDesc);
			pcDesc.setApiDescription(apiDesc);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/***
	 * Builds PC Description for the Circular Deadlock section
	 **/
	public static ProblemCountDescription buildCircularDeadlockDescription(ProblemPrinter pc, int threadDumpId) {

		// Circular deadlock is reported with FATAL severity. No detailed description is set here,
		// only the inline, header, YC header and API texts.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.FATAL, Pattern.CIRCULAR_DEADLOCK);

		try {
			/* Assemble description text */
			String inlineDesc = CIRCULAR_DEADLOCK_MSG;

			// The order matters: the header is filled with the in-page anchor before anchorTag is
			// reassigned to the report-page form for the YC header. Both link to the same counter.
			String anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.FALSE);
			String headerDescription = doTokenReplacement(CIRCULAR_DEADLOCK_HEADER_MSG, anchorTag, null);

			anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.TRUE);
			String ycHeaderDescription = doTokenReplacement(CIRCULAR_DEADLOCK_HEADER_MSG, anchorTag, null);

			/***
			 * Final Description calculated after replacing anchor token with hyperlink
			 */
			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setYCHeaderDescription(ycHeaderDescription);
			pcDesc.setApiDescription(CIRCULAR_DEADLOCK_API_MSG);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/***
	 * ---------------------------------------------------------
	 * Builds PC Description for the Classic Deadlock section
	 */
	public static ProblemCountDescription buildDeadlockDescription(ProblemPrinter pc, int threadDumpId) {

		// Built exactly like the circular deadlock description but with Pattern.DEADLOCK and the
		// classic deadlock messages, including the two-anchor order for header and YC header.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.FATAL, Pattern.DEADLOCK);

		try {
			/* Assemble description text */
			String inlineDesc = DEADLOCK_MSG;

			String anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.FALSE);
			String headerDescription = doTokenReplacement(DEADLOCK_HEADER_MSG, anchorTag, null);

			anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.TRUE);
			String ycHeaderDescription = doTokenReplacement(DEADLOCK_HEADER_MSG, anchorTag, null);

			/***
			 * Final Description calculated after replacing anchor token with hyperlink
			 */
			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setYCHeaderDescription(ycHeaderDescription);
			pcDesc.setApiDescription(DEADLOCK_API_MSG);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/***
	 * Builds PC Description for the Several Scavengers section
	 **/
	public static ProblemCountDescription buildScavengerDescription(Severity severity, List<FThread> gcThreads, ProblemPrinter pc, Integer threadDumpId) {

		// The severity comes from the caller and goes unchanged into the description. It also
		// selects the wording below.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.SEVERAL_SCAVENGERS);

		try {
			/* Assemble description text */
			String inlineDescription = null;
			String headerDescription = null;
			String ycHeaderDescription = null;
			String apiDescription = null;

			// DANGER selects the "very high number" messages. Any other severity, including
			// WARNING, selects the "might be a high number" messages. With 40 GC threads the
			// inline text reads "There are <span ...><b>40 Garbage Collection(GC)
			// Threads</b></span>. This is a very high number..."
			if (Severity.DANGER == severity) {
				inlineDescription = SEVERAL_SCAVENGERS_PROBLEM_INLINE_MSG.replace(COUNT, String.valueOf(gcThreads.size())) + FT_RECOMMENDATIONS_PAGE;
				headerDescription = SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size())) + FT_RECOMMENDATIONS_PAGE;
				ycHeaderDescription = SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size())) + FT_RECOMMENDATIONS_PAGE;
				// The API text is taken from the header variant without the recommendations link.
				// Its markup is removed further down.
				apiDescription = SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size()));
			} else {
				inlineDescription = SEVERAL_SCAVENGERS_WARNING_INLINE_MSG.replace(COUNT, String.valueOf(gcThreads.size())) + FT_RECOMMENDATIONS_PAGE;
				headerDescription = SEVERAL_SCAVENGERS_WARNING_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size())) + FT_RECOMMENDATIONS_PAGE;
				ycHeaderDescription = SEVERAL_SCAVENGERS_WARNING_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size())) + FT_RECOMMENDATIONS_PAGE;
				apiDescription = SEVERAL_SCAVENGERS_WARNING_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size()));
			}

			// Both header texts hold <A>. The first gets the in-page anchor and the second gets
			// the thread-report-page anchor.
			String anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.FALSE);
			headerDescription = doTokenReplacement(headerDescription, anchorTag, null);
			anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.TRUE);
			ycHeaderDescription = doTokenReplacement(ycHeaderDescription, anchorTag, null);

			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setYCHeaderDescription(ycHeaderDescription);
			// Jsoup.parse(...).text() keeps only the text content. The <b> and <span> tags and the
			// unreplaced <A> token, which jsoup reads as an anchor element, all disappear from the
			// API description.
			pcDesc.setApiDescription(Jsoup.parse(apiDescription).text());
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	/***
	 * ---------------------------------------------------------
	 * Builds PC Description for NoMAD item
	 */
	public static ProblemCountDescription buildNoMadFinalizerDesc(String finalizeClassName, ProblemPrinter pc, int threadDumpId) {

		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.NOMAD_FINALIZER);

		try {
			/* Assemble description text */

			String className = escapeHtml(finalizeClassName);
			// The inline message embeds a complete literal link and has no <A>, so only <M> is
			// filled, with the escaped class name.
			String inlineDesc = doTokenReplacement(NO_MAD_INLINE_DESC, null, className);

			String anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.FALSE);
			// The header variant links the class name itself: <A><u><M></u></a> becomes an anchor
			// around the escaped class name. It is built twice, for the in-page and report-page
			// anchors.
			String headerDesc = doTokenReplacement(NO_MAD_HEADER_DESC, anchorTag, className);

			anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.TRUE);
			String ycHeaderDesc = doTokenReplacement(NO_MAD_HEADER_DESC, anchorTag, className);

			// The detailed text is the inline text, finalize() tutorial link included.
			String detailedDesc = inlineDesc;
			String apiDesc = doTokenReplacement(NO_MAD_API_DESC, null, className);

			/***
			 * Final Description calculated after replacing anchor token with hyperlink
			 */
			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDesc);
			pcDesc.setYCHeaderDescription(ycHeaderDesc);
			pcDesc.setDetailedDescription(detailedDesc);
			pcDesc.setApiDescription(apiDesc);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/***
	 * ---------------------------------------------------------
	 * Builds PC Description for PC Additives item
	 */
	public static ProblemCountDescription buildAdditiveDesc(ProblemPrinter pc) {

		// The Additives finding is fixed text with DANGER severity, and the same sentence goes
		// into all four variants.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ADDITIVES);

		try {
			/* Assemble description text */

			String additiveDesc = ADDITIVES_MSG;

			/***
			 * Final Description
			 */
			pcDesc.setDescription(additiveDesc);
			pcDesc.setHeaderDescription(additiveDesc);
			pcDesc.setDetailedDescription(additiveDesc);
			pcDesc.setApiDescription(additiveDesc);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/***
	 * ---------------------------------------------------------
	 * Builds PC Description for PC Leprechaun item
	 */
	public static ProblemCountDescription buildLeprechaunDesc(FThread blockingThread, String anchor, String lockDetails, ProblemPrinter pc) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.LEPRECHAUN_TRAP);

		// The caller's anchor gets "pc" rewritten to "pc=<counter>" before any message is filled.
		// Every variant is prefixed with the thread's escaped getName(), not its smart name.
		try {
			/* Assemble description text */

			// replace hyperlinked field by linking its stack trace.
			anchor = anchor.replace("pc", "pc=" + pcDesc.getCounter());

			String threadName = escapeHtml(blockingThread.getName());
			String lockText = escapeHtml(lockDetails);

			String inlineDesc = threadName + LEPRECHAUN_INLINE_MESSAGE;
			inlineDesc = doTokenReplacement(inlineDesc, anchor, lockText);

			String headerDesc = threadName + LEPRECHAUN_HEADER_MESSAGE;
			headerDesc = doTokenReplacement(headerDesc, anchor, lockText);

			String detailedDesc = threadName + LEPRECHAUN_DETAILED_MESSAGE;
			detailedDesc = doTokenReplacement(detailedDesc, anchor, lockText);

			//No hyperlink for API report.
			String apiDesc = threadName + LEPRECHAUN_API_MESSAGE;
			// The API message contains no <A>, so passing the anchor only lets <M> be filled with
			// the lock text; the API variant stays free of links.
			apiDesc = doTokenReplacement(apiDesc, anchor, lockText);

			/***
			 * Final Description calculated after replacing anchor token with hyperlink
			 */
			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDesc);
			pcDesc.setDetailedDescription(detailedDesc);
			pcDesc.setApiDescription(apiDesc);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/***
	 * ---------------------------------------------------------
	 * Builds PC Description for the TopData CPU section
	 */
	public static ProblemCountDescription buildTopDataCPUDesc(FThread fThread, String anchor, ProblemPrinter pc) {

		/**
		 * 80% consumption or more = DANGER
		 * 40% up to 80% is WARNING
		 */
		Severity severity = null;
		// decimalFormat is applied to avgCPU for each comparison. 85 gives DANGER and 55 gives
		// WARNING. Below 40 neither branch assigns, so severity stays null when it is handed to
		// buildProblemCountDescription.
		if (DataFormatter.decimalFormat(fThread.getAvgCPU().floatValue()) >= 80)
			severity = Severity.DANGER;
		if (DataFormatter.decimalFormat(fThread.getAvgCPU().floatValue()) >= 40 && DataFormatter.decimalFormat(fThread.getAvgCPU().floatValue()) < 80)
			severity = Severity.WARNING;

		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.TOP_DATA);

		try {
			/* Assemble description text */

			GCThreadType isGCThread = GCThreadType.parseGCThreadType(fThread.getName());

			// A non-null result from parseGCThreadType on the thread name marks a GC thread. The
			// compiler check asks JVMThreadType. The inline advice is chosen from these two flags.
			Boolean isCompilerThread = JVMThreadType.isCompilerThread(fThread);

			// replace hyperlinked field by linking its stack trace.
			anchor = anchor.replace("pc", "pc=" + pcDesc.getCounter());

			String inlineDesc = null;

			// The GC check comes first, so a thread that matched both would get the garbage
			// collection advice. Only ordinary threads get the generic inline text, passed through
			// the anchor replacement.
			if (isGCThread != null) {
				inlineDesc = TOP_DATA_GC_THREAD_INLINE_MESSAGE;
			} else if (isCompilerThread) {
				inlineDesc = TOP_DATA_COMPILER_THREAD_INLINE_MESSAGE;
			} else {
				inlineDesc = TOP_DATA_INLINE_MESSAGE;
				inlineDesc = doTokenReplacement(inlineDesc, anchor, null);
			}
			// When avgCPU is present, the percentage text is "(" + formatted value + "%). ", which
			// fills the <P> token. Otherwise <P> is replaced with an empty string.
			String CPUPercentage = (fThread.getAvgCPU() != null) ? "(" + (DataFormatter.decimalFormat(fThread.getAvgCPU().floatValue()) + "%). ") : "";

			String hearderMessage = TOP_DATA_HEADER_MESSAGE.replace(PERCENTAGE, CPUPercentage);
			// The header fills <A> with the counter-adjusted anchor and <M> with the escaped smart
			// name, giving "<b>name</b> thread is consuming high CPU (…%). Examine it's <a
			// ...>stack trace.</u></a>".
			String headerDesc = doTokenReplacement(hearderMessage, anchor, escapeHtml(fThread.getSmartName()));
			// For GC and compiler threads the header also gets the specific advice, after a space.
			if ((isGCThread != null) || isCompilerThread) {
				headerDesc = new StringBuilder(headerDesc).append(" ").append(inlineDesc).toString();
			}

			// For GC and compiler threads the detailed text is the same advice as the inline text.
			// Other threads get the plain "Below thread is causing CPU consumption..." sentence.
			String detailedDesc = isGCThread != null || isCompilerThread ? inlineDesc : TOP_DATA_DETAILED_MESSAGE;
			detailedDesc = (isGCThread != null || isCompilerThread) ? inlineDesc : doTokenReplacement(detailedDesc, anchor, null);

			// The API text keeps the <b> tags around the thread name but has no examine prompt or
			// link.
			String apiDesc = TOP_DATA_API_MESSAGE.replace(PERCENTAGE, CPUPercentage);
			apiDesc = doTokenReplacement(apiDesc, anchor, escapeHtml(fThread.getSmartName()));

			/***
			 * Final Description calculated after replacing anchor token with hyperlink
			 */
			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDesc);
			pcDesc.setDetailedDescription(detailedDesc);
			pcDesc.setApiDescription(apiDesc);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/***
	 * ---------------------------------------------------------
	 * Builds PC Description for the Exception section
	 */
	public static ProblemCountDescription builExceptionDesc(FThread fThread, ExceptionCode eCode, String anchor, ProblemPrinter pc) {

		// The exception finding always has WARNING severity. The error wording comes from
		// eCode.errorMsg(fThread), after the quoted, escaped smart name.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.EXCEPTION);

		try {
			/* Assemble description text */
			StringBuilder errorMsg = new StringBuilder("'").append(escapeHtml(fThread.getSmartName())).append("' ").append(eCode.errorMsg(fThread));

			String inlineDescription = new StringBuilder(errorMsg).append(EXCEPTION_EXAMINE_INLINE_MESSAGE).toString();
			// The anchor is inserted with a plain replace and no "pc" rewrite, so the caller must
			// pass the final anchor. The inline and detailed texts share one string that points to
			// the stack trace below.
			String headerDescription = new StringBuilder(errorMsg).append(EXCEPTION_EXAMINE_HEADER_MESSAGE.replace(ANCHOR, anchor)).toString();
			String apiDescription = errorMsg.toString();

			/***
			 * Final Description calculated after replacing anchor token with hyperlink
			 */
			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(inlineDescription);
			pcDesc.setApiDescription(apiDescription);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/***
	 * ---------------------------------------------------------
	 * Builds PC Description for the Thread pool dump section
	 */
	public static ProblemCountDescription buildThreadPoolDesc(ProblemPrinter pc, String threadName, double idlePercentage, double threadPoolCount) {

		// The idle-pool finding always has WARNING severity. The thread name is escaped once and
		// then used in both texts.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.THREAD_POOLS_SIZE);

		try {
			/* Assemble description text */
			String headerDesc;
			String detailedMessage;
			threadName = escapeHtml(threadName);

			// Only an exact 100.00 switches to "All N threads" wording, with the double pool size
			// cast to int, e.g. "All 20 threads in the <b>name </b>pool...".
			if (idlePercentage == 100.00) {
				headerDesc = "All " + (int) threadPoolCount + " threads in the <b>" + threadName
					+ " </b>pool aren't doing any work. Consider resizing <a href=\"#threadPool\"><u>this thread pool.</u></a>";
				detailedMessage = "All " + (int) threadPoolCount + " threads in the <b>" + threadName
					+ " </b>pool aren't doing any work. Consider resizing this thread pool.";
			} else {
				// Other shares are shown with two decimals, so 93.456 becomes "93.46% of threads
				// in the <b>name</b> pool aren't doing any work."
				String percentageString = String.format("%.2f", idlePercentage);
				headerDesc = percentageString + "% of threads in the <b>" + threadName + "</b>"
					+ " pool aren't doing any work. Consider resizing <a href=\"#threadPool\"><u>this thread pool.</u></a>";
				detailedMessage = percentageString + "% of threads in the <b>" + threadName + "</b>"
					+ " pool aren't doing any work. Consider resizing this thread pool.";
			}

			/***
			 * Final Description
			 */
			pcDesc.setDescription(detailedMessage);
			// The header adds an in-page link to "#threadPool". The inline, detailed and API texts
			// are all the same unlinked sentence.
			pcDesc.setHeaderDescription(headerDesc);
			pcDesc.setDetailedDescription(detailedMessage);
			pcDesc.setApiDescription(detailedMessage);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/***
	 * Builds PC Description for the Thread pool dump section
	 */
	public static ProblemCountDescription buildThreadPoolBlockedDesc(ProblemPrinter pc, String threadName, String anchor, double blockedPercentage,
			double threadPoolCount) {

		// The blocked-pool finding reuses Pattern.THREAD_POOLS_SIZE, the same pattern as the
		// idle-pool finding, again with WARNING severity.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.THREAD_POOLS_SIZE);

		try {
			/* Assemble description text */
			String headerMessage;
			String detailedMessage;
			threadName = escapeHtml(threadName);

			// Only an exact 100.00 gives "All N threads ... are BLOCKED." In the other branch
			// "%.0f" rounds, so 66.7 shows "67%" and 99.6 shows "100%" in percentage wording.
			if (blockedPercentage == 100.00) {
				// Both branches append the same prompt, " Examine it's <A> stack trace.</u></a>":
				// here through doTokenReplacement, below through a plain replace. Only the header
				// carries the link.
				headerMessage = "All " + (int) threadPoolCount + " threads in the <b>" + threadName + "</b> pool are BLOCKED."
					+ doTokenReplacement(EXCEPTION_EXAMINE_HEADER_MESSAGE, anchor, null);
				detailedMessage = "All " + (int) threadPoolCount + " threads in the <b>" + threadName + "</b> pool are BLOCKED.";
			} else {
				String percentageString = String.format("%.0f", blockedPercentage);
				headerMessage = percentageString + "% of threads in the <b>" + threadName + "</b> " + THREAD_POOL_BLOCKED_HEADER_MESSAGE
					+ THREAD_POOL_BLOCKED_EXAMINE.replace(ANCHOR, anchor);
				detailedMessage = percentageString + "% of threads in the <b>" + threadName + "</b> " + THREAD_POOL_BLOCKED_HEADER_MESSAGE;
			}

			/***
			 * Final Description calculated after replacing anchor token with hyperlink
			 */
			pcDesc.setDescription(detailedMessage);
			pcDesc.setHeaderDescription(headerMessage);
			pcDesc.setDetailedDescription(detailedMessage);
			pcDesc.setApiDescription(detailedMessage);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/***
	 * ---------------------------------------------------------
	 * Builds PC Description for Threads Paused section
	 */
	public static ProblemCountDescription buildThreadsPaused(ProblemPrinter pc, HttpServletRequest request) {

		// The Threads Paused finding has DANGER severity and fixed text. All four variants receive
		// THREADS_PAUSED.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.THREADS_PAUSED);

		try {
			/* Assemble description text */
			String inlineDescription = THREADS_PAUSED;
			String detailedDescription = THREADS_PAUSED;
			String headerDescription = THREADS_PAUSED;
			String apiDescription = THREADS_PAUSED;

			/***
			 * Final Description 
			 */
			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
			pcDesc.setApiDescription(apiDescription);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/***
	 * A helper to decide, which external system is slowing down the response.
	 **/
	public static String computeExternalSystemMessage(List<FThread> rsiThreads) {
		try {
			// Only the first thread is inspected. An empty list throws here, and the catch below
			// returns the generic sentence.
			FThread thread = rsiThreads.get(0);
			rsiThreads.get(0).getUICurrentMethodName();

			// CallOriginFinder classifies where the first thread's stack trace comes from, using
			// its name and forced-format flag. A null result throws on the switch and also falls
			// back to the generic sentence.
			CallOrigin callOrigin = CallOriginFinder.find(thread.getName(), thread.getStackTrace(), thread.isForcedFormatted());
			// Each message starts with a space because callers prepend the thread count. A Backend
			// source "X" gives " threads are stuck waiting for response from <b>X</b>. It can slow
			// down transactions. ". userCode and DAO share the same "threads from <b>source</b>"
			// wording.
			switch (callOrigin.getOriginType()) {
				case userCode: {
					return " threads from <b>" + escapeHtml(callOrigin.getSource()) + "</b> are stuck waiting for response from external system. It can slow down transactions. ";
				}
				case Backend: {
					return " threads are stuck waiting for response from <b>" + escapeHtml(callOrigin.getSource()) + "</b>. It can slow down transactions. ";
				}
				case Frontend: {
					return " threads are stuck in the <b>" + escapeHtml(callOrigin.getSource()) + "</b> while waiting for data from front-end clients. It can slow down transactions. ";
				}
				case DAO: {
					return " threads from <b>" + escapeHtml(callOrigin.getSource()) + "</b> are stuck waiting for response from external system. It can slow down transactions. ";
				}
				default: {
					return " threads are stuck waiting for response from external system. It can slow down transactions. ";
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute External System Message: " + ExceptionUtil.getDetails(e));
			return " threads are stuck waiting for response from external system. It can slow down transactions. ";
		}
	}

	/***
	 * Builds PC Description for the Socket Read section.
	 **/
	public static ProblemCountDescription buildSocketReadRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {

		// Severity comes from the caller. The finding is stored under
		// Pattern.RSI_BACKEND_SLOWDOWN.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI_BACKEND_SLOWDOWN);

		try {
			/* Assemble description text */
			// replace hyperlinked field by linking its stack trace.
			anchor = anchor.replace("pc", "pc=" + pcDesc.getCounter());

			// The origin sentence is computed once and reused by every variant, so each text
			// starts with the thread count followed by it, e.g. "4 threads are stuck waiting for
			// response from <b>X</b>...".
			String message = computeExternalSystemMessage(rsiThreads);
			String inlineText = rsiThreads.size() + message + SOCKET_READ_RSI_INLINE_MSG_SUFFIX;
			inlineText = doTokenReplacement(inlineText, anchor, null);
			// <A2> becomes a new-tab anchor to the socket-read tutorial. The suffix already
			// follows <A2> with "<u>", so no underline tag is added here.
			inlineText = inlineText.replace(ANCHOR_2, "<a href=\"" + SOCKET_READ_TUTORIAL + "\" target=\"_blank\">");

			// The header text is built identically to the inline text. The detailed text uses the
			// suffix without <A>, and the API text is only the count plus the origin sentence.
			String headerText = rsiThreads.size() + message + SOCKET_READ_RSI_INLINE_MSG_SUFFIX;
			headerText = doTokenReplacement(headerText, anchor, null);
			headerText = headerText.replace(ANCHOR_2, "<a href=\"" + SOCKET_READ_TUTORIAL + "\" target=\"_blank\">");

			String detailedText = rsiThreads.size() + message + SOCKET_READ_RSI_DETAILED_MSG_SUFFIX;
			detailedText = doTokenReplacement(detailedText, anchor, null);
			detailedText = detailedText.replace(ANCHOR_2, "<a href=\"" + SOCKET_READ_TUTORIAL + "\" target=\"_blank\">");

			String apiDescription = rsiThreads.size() + message;

			/***
			 * Final Description calculated after replacing anchor token with hyperlink
			 */
			pcDesc.setDescription(inlineText);
			pcDesc.setHeaderDescription(headerText);
			pcDesc.setDetailedDescription(detailedText);
			pcDesc.setApiDescription(apiDescription);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/** Constants used for generating Blocked RSI description findings */
	public static final int BLOCKED_RSI_API_MSG_RCA_LEN = BLOCKED_RSI_API_MSG_RCA.length();
	/**
	 * The BLOCKED_RSI families are concatenated once at class initialisation. Header and inline
	 * are identical, and detailed uses the prompt without an anchor. BLOCKED_RSI_API_MSG_RCA_LEN
	 * holds the character count of BLOCKED_RSI_API_MSG_RCA, a compile-time constant declared near
	 * the top of the class.
	 */
	public static final String BLOCKED_RSI_API_MSG = " threads are BLOCKED on <M>. If threads are BLOCKED for a prolonged period, your application may become unresponsive. ";
	public static final String BLOCKED_RSI_HEADER_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED + EXAMINE_STACK_TRACE;
	public static final String BLOCKED_RSI_INLINE_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED + EXAMINE_STACK_TRACE;
	public static final String BLOCKED_RSI_DETAILED_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED + EXAMINE_BELOW_STACK_TRACE_NO_ANCHOR;

	/**
	 * The UUID solution text starts with a space because it follows an examine prompt that ends in
	 * "</u></a>". The UUID header, inline and detailed variants are the general ones with this
	 * text appended.
	 */
	public static final String UUID_SOLUTION = " Here are the <a href='https://blog.ycrash.io/2022/03/09/java-uuid-generation-performance-impact/' target='_blank'><u>potential solutions</u></a> to address this problem.";

	public static final String BLOCKED_UUID_RSI_HEADER_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED + EXAMINE_STACK_TRACE + UUID_SOLUTION;
	public static final String BLOCKED_UUID_RSI_INLINE_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED + EXAMINE_STACK_TRACE + UUID_SOLUTION;
	public static final String BLOCKED_UUID_RSI_DETAILED_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED + EXAMINE_BELOW_STACK_TRACE_NO_ANCHOR + UUID_SOLUTION;

	public static final String LAST_EXECUTED_METHODS_MSG = " threads were executing <M>. It can slow down transactions. ";
	public static final String LAST_EXECUTED_METHODS_HEADER_MSG = " threads were executing <M>. It can slow down transactions. " + EXAMINE_STACK_TRACE;
	public static final String LAST_EXECUTED_METHODS_INLINE_MSG = " threads were executing <M>. It can slow down transactions. " + EXAMINE_STACK_TRACE;

	/**
	 * The class-loading link is also appended by buildTrafficJamDescription when the blocking
	 * thread is a class-loader thread. Because it is a compile-time constant, its place after that
	 * method does not matter.
	 */
	public static final String CLASS_LOADING_SOLUTION = "Here are the <a href='https://blog.ycrash.io/2022/04/13/java-class-loading-performance-impact/' target='_blank'><u>potential solutions</u></a> to address this problem.";

	public static final String BLOCKED_CLASS_LOADING_RSI_HEADER_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED + EXAMINE_STACK_TRACE + " " + CLASS_LOADING_SOLUTION;
	public static final String BLOCKED_CLASS_LOADING_RSI_INLINE_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED + EXAMINE_STACK_TRACE + " " + CLASS_LOADING_SOLUTION;
	public static final String BLOCKED_CLASS_LOADING_RSI_DETAILED_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED + EXAMINE_BELOW_STACK_TRACE_NO_ANCHOR + " " + CLASS_LOADING_SOLUTION;

	/**
	 * The blocked-RSI wrappers differ only in the inline, header and detailed message set they
	 * pass in, and all of them end in Pattern.RSI. The API text is the same general sentence for
	 * every wrapper.
	 */
	public static ProblemCountDescription buildBlockedGeneralRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		return buildBlockedRSIDescription(severity, rsiThreads, anchor, pc, BLOCKED_RSI_INLINE_MSG, BLOCKED_RSI_HEADER_MSG, BLOCKED_RSI_DETAILED_MSG);
	}

	public static ProblemCountDescription buildBlockedUUIDRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		return buildBlockedRSIDescription(severity, rsiThreads, anchor, pc, BLOCKED_UUID_RSI_INLINE_MSG, BLOCKED_UUID_RSI_HEADER_MSG, BLOCKED_UUID_RSI_DETAILED_MSG);
	}

	public static ProblemCountDescription buildLastExecutedMethodsDescription(Severity severity, List<FThread> rsiThreads,
			String anchor, String methodName, ProblemPrinter pc) {
		// Delegates with the default "were executing" inline and header messages, which both end
		// with a linked "Examine their stack trace" prompt.
		return buildLastExecutedMethodsDescription(severity, rsiThreads, anchor, methodName, pc, LAST_EXECUTED_METHODS_INLINE_MSG,
				LAST_EXECUTED_METHODS_HEADER_MSG);
	}
		
	public static ProblemCountDescription buildLastExecutedMethodsDescription(Severity severity, List<FThread> threads, String anchor,
			String methodName, ProblemPrinter pc, String inlineMsg, String headerMsg) {
		
		// Stored under Pattern.ALL_ROADS_TO_ROME. The method name is escaped before the try block
		// and then filled into every variant with a plain replace.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.ALL_ROADS_TO_ROME);
		methodName = escapeHtml(methodName);

		try {
			/* Assemble description text */
			// replace hyperlinked field by linking its stack trace.
			anchor = anchor.replace("pc", "pc=" + pcDesc.getCounter());

			// With five threads and method "Foo.bar", the inline text is "5 threads were executing
			// Foo.bar. It can slow down transactions. Examine their <a ...>stack trace.</u></a>".
			String inlineText = threads.size() + inlineMsg.replace(METHOD, methodName);
			inlineText = doTokenReplacement(inlineText, anchor, null);

			String headerText = threads.size() + headerMsg.replace(METHOD, methodName);
			headerText = doTokenReplacement(headerText, anchor, null);

			// The detailed and API texts are the same unlinked sentence, without any examine
			// prompt.
			String detailedText = threads.size() + LAST_EXECUTED_METHODS_MSG.replace(METHOD, methodName);

			String apiDescription = threads.size() + LAST_EXECUTED_METHODS_MSG.replace(METHOD, methodName);

			/***
			 * Final Description calculated after replacing anchor token with hyperlink
			 */
			pcDesc.setDescription(inlineText);
			pcDesc.setHeaderDescription(headerText);
			pcDesc.setApiDescription(apiDescription);
			pcDesc.setDetailedDescription(detailedText);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}
	
	public static ProblemCountDescription buildBlockedClassLoadingRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		return buildBlockedRSIDescription(severity, rsiThreads, anchor, pc, BLOCKED_CLASS_LOADING_RSI_INLINE_MSG, BLOCKED_CLASS_LOADING_RSI_HEADER_MSG,
				BLOCKED_CLASS_LOADING_RSI_DETAILED_MSG);
	}

	/**
	 * Builds PC Description for the Blocked RSI section.
	 **/
	private static ProblemCountDescription buildBlockedRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc,
			String inlineMsg, String headerMsg, String detailedMsg) {

		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI);

		try {
			/* Assemble description text */
			// replace hyperlinked field by linking its stack trace.
			anchor = anchor.replace("pc", "pc=" + pcDesc.getCounter());

			// The method shown is the first thread's UI current method, escaped. An empty list
			// throws here, and the catch leaves the description without text.
			String methodName = escapeHtml(rsiThreads.get(0).getUICurrentMethodName());
			String inlineText = rsiThreads.size() + inlineMsg.replace(METHOD, methodName);
			inlineText = doTokenReplacement(inlineText, anchor, null);
			String headerText = rsiThreads.size() + headerMsg.replace(METHOD, methodName);
			headerText = doTokenReplacement(headerText, anchor, null);
			String detailedText = rsiThreads.size() + detailedMsg.replace(METHOD, methodName);
			// The API text always uses BLOCKED_RSI_API_MSG, so the UUID and class-loading solution
			// links never appear in it.
			String apiDescription = rsiThreads.size() + BLOCKED_RSI_API_MSG.replace(METHOD, methodName);

			/***
			 * Final Description calculated after replacing anchor token with hyperlink
			 */
			pcDesc.setDescription(inlineText);
			pcDesc.setHeaderDescription(headerText);
			pcDesc.setDetailedDescription(detailedText);
			pcDesc.setApiDescription(apiDescription);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/**
	 * WAITING_EXHIBIT_SAME_STACK_TRACE begins with " and", so it joins a state phrase. CONCERN
	 * ends with "examine ", so it expects "their stack trace" to follow, either linked or plain.
	 */
	public static final String WAITING_EXHIBIT_SAME_STACK_TRACE = " and they all have same stack trace. ";
	public static final String CONCERN = "If multiple threads exhibit same stack trace it might be a concern, you need to examine ";

	/** Constants used for generating In Native RSI description findings */
	public static final String IN_NATIVE_RSI_API_MSG = " threads are in IN_NATIVE state and they all have same stack trace. " + CONCERN;
	/**
	 * The IN_NATIVE variants differ only at the end: the header links the stack trace, the inline
	 * variant links it and adds RSI_NOTE, and the detailed variant keeps it plain with RSI_NOTE.
	 */
	public static final String IN_NATIVE_RSI_HEADER_MSG = " threads are in IN_NATIVE state and they all have same stack trace. " + CONCERN + "<A>their stack trace</u></a>. ";
	public static final String IN_NATIVE_RSI_INLINE_MSG = " threads are in IN_NATIVE state and they all have same stack trace. " + CONCERN + "<A>their stack trace</u></a>. " + RSI_NOTE;
	public static final String IN_NATIVE_RSI_DETAILED_MSG = " threads are in IN_NATIVE state and they all have same stack trace. " + CONCERN + "their stack trace. " + RSI_NOTE;

	/**
	 * Builds PC Description for the In Native RSI section.
	 **/
	public static ProblemCountDescription buildNativeRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {

		// Severity comes from the caller, under Pattern.RSI. Every text starts with the thread
		// count, and only the inline and header texts get the counter-adjusted anchor.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI);

		try {
			/* Assemble description text */
			// replace hyperlinked field by linking its stack trace.
			anchor = anchor.replace("pc", "pc=" + pcDesc.getCounter());

			String inlineText = rsiThreads.size() + IN_NATIVE_RSI_INLINE_MSG;
			inlineText = doTokenReplacement(inlineText, anchor, null);

			String headerText = rsiThreads.size() + IN_NATIVE_RSI_HEADER_MSG;
			headerText = doTokenReplacement(headerText, anchor, null);

			String detailedText = rsiThreads.size() + IN_NATIVE_RSI_DETAILED_MSG;

			String apiDescription = rsiThreads.size() + IN_NATIVE_RSI_API_MSG;

			/***
			 * Final Description calculated after replacing anchor token with hyperlink
			 */

			pcDesc.setDescription(inlineText);
			pcDesc.setHeaderDescription(headerText);
			pcDesc.setDetailedDescription(detailedText);
			pcDesc.setApiDescription(apiDescription);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/** Constants used for generating RSI description findings */
	public static final int WAITING_EXHIBIT_SAME_TRACKTRACE_LEN = WAITING_EXHIBIT_SAME_STACK_TRACE.length();
	/**
	 * Message one names the waited-on method through <M>. Message two names the call origin
	 * through the <ORIGIN> token, which only buildWaitingRSIDescription replaces, by a plain
	 * replace.
	 */
	public static final String WAITING_RSI_API_MSG_1 = " threads are WAITING on <M> " + WAITING_EXHIBIT_SAME_STACK_TRACE + CONCERN;
	public static final String WAITING_RSI_API_MSG_2 = " threads originating from <b><ORIGIN></b> are in WAITNG state" + WAITING_EXHIBIT_SAME_STACK_TRACE + CONCERN;
	public static final String WAITING_RSI_HEADER_SUFFIX_MSG = "<A>their stack trace</u></a>. ";
	public static final String WAITING_RSI_DETAILED_SUFFIX_MSG = "their stack trace. " + RSI_NOTE;

	/**
	 * Builds PC Description for the RSI section.
	 **/
	public static ProblemCountDescription buildWaitingRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {

		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI);

		try {
			/* Assemble description text */
			// replace hyperlinked field by linking its stack trace.
			anchor = anchor.replace("pc", "pc=" + pcDesc.getCounter());

			FThread rsiThread = rsiThreads.get(0);
			String methodName = escapeHtml(rsiThread.getUICurrentMethodName());
			// The origin lookup runs on the first thread only, with the forced-format flag set to
			// false. A null origin selects the method-based wording below.
			CallOrigin origin = CallOriginFinder.find(rsiThread.getName(), rsiThread.getStackTrace(), false);
			String originMethod = origin != null ? escapeHtml(ThreadUtil.getUIMethodName(origin.getSource())) : null;

			// With origin found, 6 threads from origin "Foo.run" read "6 threads originating from
			// <b>Foo.run</b> are in WAITNG state and they all have same stack trace. If multiple
			// threads...".
			String apiDescription = origin == null ? (rsiThreads.size() + WAITING_RSI_API_MSG_1.replace(METHOD, methodName))
					: (rsiThreads.size() + WAITING_RSI_API_MSG_2.replace("<ORIGIN>", originMethod));

			// The texts are layered on the API text. The header adds the linked "their stack
			// trace", the inline text is the header plus RSI_NOTE, and the detailed text adds the
			// unlinked suffix, which already holds RSI_NOTE.
			String headerText = apiDescription + WAITING_RSI_HEADER_SUFFIX_MSG;
			headerText = doTokenReplacement(headerText, anchor, null);

			String inlineText = headerText + RSI_NOTE;

			String detailedText = apiDescription + WAITING_RSI_DETAILED_SUFFIX_MSG;

			pcDesc.setDescription(inlineText);
			pcDesc.setHeaderDescription(headerText);
			pcDesc.setDetailedDescription(detailedText);
			pcDesc.setApiDescription(apiDescription);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/** Constants used for generating Runnable RSI description findings */
	public static final String RUNNABLE_RSI_INLINE_MSG = " threads are in RUNNABLE state and they all have same stack trace. If your application's CPU consumption is high, " + EXAMINE_STACK_TRACE_2;
	/**
	 * The API variant stops after "same stack trace." The inline variant adds the CPU remark with
	 * the linked prompt, and the detailed variant points to the stack trace below instead.
	 */
	public static final String RUNNABLE_RSI_API_MSG = " threads are in RUNNABLE state and they all have same stack trace.";
	public static final String RUNNABLE_RSI_DETAILED_MSG = " threads are in RUNNABLE state and they all have same stack trace. If your application's CPU consumption is high, it's caused because of below stack trace.</u></a>";

	/**
	 * Returns PC Description for RSI items highlights if threads are in RUNNABLE
	 * state
	 */
	public static ProblemCountDescription buildRunnableRSIDescription(List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {

		// The RUNNABLE finding always has WARNING severity, under Pattern.RSI_CPU, whatever the
		// thread count.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.RSI_CPU);

		try {
			/* Assemble description text */
			// replace hyperlinked field by linking its stack trace.
			anchor = anchor.replace("pc", "pc=" + pcDesc.getCounter());

			String inlineDescription = rsiThreads.size() + RUNNABLE_RSI_INLINE_MSG;
			inlineDescription = doTokenReplacement(inlineDescription, anchor, null);

			// The header is built exactly like the inline text. The detailed and API texts get
			// only the count prefix, with no anchor pass.
			String headerDescription = rsiThreads.size() + RUNNABLE_RSI_INLINE_MSG;
			headerDescription = doTokenReplacement(headerDescription, anchor, null);

			String detailedDescription = rsiThreads.size() + RUNNABLE_RSI_DETAILED_MSG;

			String apiDescription = rsiThreads.size() + RUNNABLE_RSI_API_MSG;

			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
			pcDesc.setApiDescription(apiDescription);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/*
	 * Constant used for building Deep Recursion Description.
	 */
	public static final String DEEP_RECURSION = " thread is recursively looping. ";
	/**
	 * The deep-recursion variants share the leading sentence. Only DEEP_RECURSION_MSG carries <A>;
	 * the others give plain text for the detailed and API descriptions.
	 */
	public static final String DEEP_RECURSION_MSG = DEEP_RECURSION + "It can cause CPU spike. Examine <A> it's stacktrace</u></a>.";
	public static final String DEEP_RECURSION_MSG_DESCRIPTION = DEEP_RECURSION + "It can cause CPU spike.  Examine it's stacktrace given below";
	public static final String DEEP_RECURSION_API_DESCRIPTION = DEEP_RECURSION + "It can cause CPU spike. ";

	public static ProblemCountDescription buildDeepRecursionDescription(FThread deepRecursionThread, String method, ProblemPrinter pc, HttpServletRequest request,
			String anchor) {
		// Recursion findings are stored with DANGER severity under Pattern.ATHLETE. The caller's
		// anchor gets its "pc" rewritten to the new counter.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ATHLETE);

		try {
			/* Assemble description text */
			anchor = anchor.replace("pc", "pc=" + pcDesc.getCounter());

			String inlineDescription = DEEP_RECURSION_MSG;
			String threadName = escapeHtml(deepRecursionThread.getSmartName());
			// The escaped smart name is prefixed, so the text reads "name thread is recursively
			// looping. It can cause CPU spike. Examine <a ...> it's stacktrace</u></a>."
			inlineDescription = threadName + DEEP_RECURSION_MSG;
			inlineDescription = doTokenReplacement(inlineDescription, anchor, null);

			String description = threadName + DEEP_RECURSION_MSG_DESCRIPTION;
			String apiDescription = threadName + DEEP_RECURSION_API_DESCRIPTION;

			pcDesc.setDescription(inlineDescription);
			// The header reuses the linked inline text. The API text drops the examine prompt.
			pcDesc.setHeaderDescription(inlineDescription);
			pcDesc.setDetailedDescription(description);
			pcDesc.setApiDescription(apiDescription);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/*
	 * Constant used for building Thread Mill Description.
	 */
	public static final String THREAD_LOOP_MSG = "If threads loop infinitely, CPU consumption will start to spike up.";
	/**
	 * Plural and singular looping messages. <M> takes the escaped method name; the header variants
	 * add a linked examine prompt.
	 */
	public static final String THREAD_MILL_INLINE_MSG = " threads are looping on <M>. " + THREAD_LOOP_MSG + " Looping threads stack trace are given below, examine it.";
	public static final String THREAD_MILL_INLINE_MSG_1_THREAD = " thread is looping on <M>. " + THREAD_LOOP_MSG + " Looping thread's stack trace is given below, examine it.";

	public static final String THREAD_MILL_API_MSG = " threads are looping on <M>. " + THREAD_LOOP_MSG;
	public static final String THREAD_MILL_HEADER_MSG = " threads are looping on <M>. " + THREAD_LOOP_MSG + " Examine <A><u> their stacktrace</u></a>.";
	public static final String THREAD_MILL_API_MSG_1_THREAD = " thread is looping on <M></a>. " + THREAD_LOOP_MSG;
	public static final String THREAD_MILL_HEADER_MSG_1_THREAD = " thread is looping on <M></a>. " + THREAD_LOOP_MSG + " Examine <A><u> it's stacktrace</u></a>.";

	public static ProblemCountDescription buildTreadMillDescription(List<FThread> loopingThreads, String method, String methodName, ProblemPrinter pc,
			HttpServletRequest request) {

		// The severity default of WARNING holds only when loopingThreads is null. Otherwise the
		// size decides it.
		Severity severityLevel = Severity.WARNING;

		if (loopingThreads != null) {
			// Six or more looping threads give FATAL, three to five give DANGER, and one or two
			// stay WARNING; e.g. four threads give DANGER.
			if (loopingThreads.size() >= 6)
				severityLevel = Severity.FATAL;
			else if (loopingThreads.size() >= 3)
				severityLevel = Severity.DANGER;
			else
				severityLevel = Severity.WARNING;
		}

		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severityLevel, Pattern.THREAD_MILL);
		try {
			/* Assemble description text */
			methodName = escapeHtml(methodName);
			// More than one thread selects plural wording. The count is prefixed after the method
			// is filled, giving e.g. "4 threads are looping on Foo.run. If threads loop
			// infinitely...".
			String inlineDescription = loopingThreads.size() > 1 ? THREAD_MILL_INLINE_MSG : THREAD_MILL_INLINE_MSG_1_THREAD;
			inlineDescription = inlineDescription.replace(METHOD, methodName);
			inlineDescription = loopingThreads.size() + " " + inlineDescription;

			String detailedDescription = inlineDescription;
			String headerDescription = loopingThreads.size() > 1 ? THREAD_MILL_HEADER_MSG : THREAD_MILL_HEADER_MSG_1_THREAD;
			headerDescription = headerDescription.replace(METHOD, methodName);
			// The header's <A> becomes the link from sameStateThreadsHyperlink with code "RAD",
			// the raw method, pc's current problem counter and the request.
			headerDescription = headerDescription.replace(ANCHOR, BaseFastThreadComparativeReporter.sameStateThreadsHyperlink("RAD", method,
					pc.getProblemCounter(), request));

			headerDescription = loopingThreads.size() + " " + headerDescription;

			String apiDescription = loopingThreads.size() > 1 ? THREAD_MILL_API_MSG : THREAD_MILL_API_MSG_1_THREAD;
			apiDescription = apiDescription.replace(METHOD, methodName);
			apiDescription = loopingThreads.size() + " " + apiDescription;

			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
			pcDesc.setApiDescription(apiDescription);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/*
	 * Constant used for building Socket Read Atherosclerosis Description.
	 */
	public static final String A_SOCKET_READ_INLINE_MSG = WAITING_EXTERNAL_SYSTEM + SOCKET_READ_EXAMINE_STACK_TRACE_NO_ANCHOR;
	/**
	 * Both socket-read atherosclerosis inline messages keep only <A2>. The header messages also
	 * carry <A> for the "Examine their stacktrace" link.
	 */
	public static final String A_SOCKED_READ_INLINE_MSG_1_THREAD = WAITING_EXTERNAL_SYSTEM_1 + SOCKET_READ_EXAMINE_STACK_TRACE_NO_ANCHOR;
	public static final String A_SOCKET_READ_HEADER_MSG = WAITING_EXTERNAL_SYSTEM + SOCKET_READ_EXAMINE_STACK_TRACE;
	public static final String A_SOCKED_READ_HEADER_MSG_1_THREAD = WAITING_EXTERNAL_SYSTEM_1 + SOCKET_READ_EXAMINE_STACK_TRACE;

	public static ProblemCountDescription buildAtherosclerosisSocketReadDescription(List<FThread> blockedThreads, String method, ProblemPrinter pc,
			HttpServletRequest request) {

		// Unlike the other builders, the description is created inside the try block, and any
		// failure returns null instead of a partly filled description.
		try {
			/* Assemble description text */
			ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ATHEROSCLEROSIS);
			String inlineDescription = blockedThreads.size() > 1 ? A_SOCKET_READ_INLINE_MSG : A_SOCKED_READ_INLINE_MSG_1_THREAD;
			inlineDescription = inlineDescription.replace(METHOD, method);
			inlineDescription = blockedThreads.size() + " " + inlineDescription;
			// The detailed text is copied before the tutorial link is swapped into the inline
			// text, then gets the same <A2> link separately further down. Both end up linked.
			String detailedDescription = inlineDescription;
			inlineDescription = inlineDescription.replace(ANCHOR_2,
				"<a href=\"" + SOCKET_READ_TUTORIAL + "\" target=\"_blank\"><u>");

			String headerDescription = blockedThreads.size() > 1 ? A_SOCKET_READ_HEADER_MSG : A_SOCKED_READ_HEADER_MSG_1_THREAD;
			// <A> becomes the "BAD" same-state link plus "<u>", and <M> the unescaped method.
			// After <A2> is filled, the count is prefixed.
			headerDescription = doTokenReplacement(headerDescription, BaseFastThreadComparativeReporter.sameStateThreadsHyperlink("BAD", method, pc.getProblemCounter(),
					request) + "<u>", method);

			headerDescription = headerDescription.replace(ANCHOR_2,
				"<a href=\"" + SOCKET_READ_TUTORIAL + "\" target=\"_blank\"><u>");
			headerDescription = blockedThreads.size() + " " + headerDescription;

			detailedDescription = detailedDescription.replace(ANCHOR_2,
				"<a href=\"" + SOCKET_READ_TUTORIAL + "\" target=\"_blank\"><u>");

			// The API text is just the count and the plural or singular external-system sentence,
			// with no links.
			String apiDescription = blockedThreads.size() > 1 ? WAITING_EXTERNAL_SYSTEM : WAITING_EXTERNAL_SYSTEM_1;
			apiDescription = blockedThreads.size() + " " + apiDescription;

			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
			pcDesc.setApiDescription(apiDescription);

			return pcDesc;
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/** Constant used for building Atherosclerosis Description. */
	public static final String ATHEROSCLEROSIS_EXAMINE_STACK_TRACE = " Examine below stacktrace to see why they are BLOCKED.";
	/**
	 * The atherosclerosis inline messages end with the unlinked "Examine below stacktrace" prompt.
	 * The header versions end with the linked ATHEROSCLEROSIS_HEADER_EXAMINE_STACK_TRACE, and the
	 * API versions end after PROLONGED_BLOCKED.
	 */
	public static final String ATHEROSCLEROSIS_INLINE_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED + ATHEROSCLEROSIS_EXAMINE_STACK_TRACE;
	public static final String ATHEROSCLEROSIS_INLINE_MSG_1_THREAD = " thread is BLOCKED on <M>." + PROLONGED_BLOCKED + ATHEROSCLEROSIS_EXAMINE_STACK_TRACE;
	public static final String ATHEROSCLEROSIS_HEADER_EXAMINE_STACK_TRACE = "<A> Examine their stacktrace.</u></a>";
	public static final String ATHEROSCLEROSIS_API_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED;
	public static final String ATHEROSCLEROSIS_HEADER_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED + ATHEROSCLEROSIS_HEADER_EXAMINE_STACK_TRACE;

	public static final String ATHEROSCLEROSIS_API_MSG_1 = " thread is BLOCKED on <M>." + PROLONGED_BLOCKED;
	public static final String ATHEROSCLEROSIS_HEADER_MSG_1 = " thread is BLOCKED on <M>." + PROLONGED_BLOCKED + ATHEROSCLEROSIS_HEADER_EXAMINE_STACK_TRACE;

	public static ProblemCountDescription buildAtherosclerosisDescription(List<FThread> blockedThreads, String method, String uiMethod, ProblemPrinter pc,
			HttpServletRequest request) {

		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ATHEROSCLEROSIS);

		try {
			/* Assemble description text */

			uiMethod = escapeHtml(uiMethod);
			// More than one blocked thread selects plural wording. The escaped uiMethod fills <M>,
			// and the count is prefixed, e.g. "3 threads are BLOCKED on Foo.lock. If threads are
			// BLOCKED...".
			String inlineDescription = blockedThreads.size() > 1 ? ATHEROSCLEROSIS_INLINE_MSG : ATHEROSCLEROSIS_INLINE_MSG_1_THREAD;
			inlineDescription = inlineDescription.replace(METHOD, uiMethod);
			inlineDescription = blockedThreads.size() + " " + inlineDescription;

			// The detailed text equals the inline text, because the inline message already points
			// to the stack trace below.
			String detailedDescription = inlineDescription;
			String headerDescription = blockedThreads.size() > 1 ? ATHEROSCLEROSIS_HEADER_MSG : ATHEROSCLEROSIS_HEADER_MSG_1;
			headerDescription = headerDescription.replace(METHOD, uiMethod);
			// The escaped uiMethod goes into the visible text, while the raw method goes to
			// sameStateThreadsHyperlink with code "BAD". "<u>" is appended so the linked prompt is
			// underlined.
			headerDescription = headerDescription.replace(ANCHOR,
				BaseFastThreadComparativeReporter.sameStateThreadsHyperlink("BAD", method, pc.getProblemCounter(), request) + "<u>");
			headerDescription = blockedThreads.size() + " " + headerDescription;

			String apiDescription = blockedThreads.size() > 1 ? ATHEROSCLEROSIS_API_MSG : ATHEROSCLEROSIS_API_MSG_1;
			apiDescription = apiDescription.replace(METHOD, uiMethod);
			apiDescription = blockedThreads.size() + " " + apiDescription;

			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
			pcDesc.setApiDescription(apiDescription);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}

	/*
	 * Constant used for building Large Stack Trace Description.
	 */

	public static final String LENGTHY_MSG = " threads stack length is greater 400 lines. Large size stacks may cause StackOverflowError. ";
	/**
	 * Plural and singular families for long stacks. Inline and header carry <A>, while detailed
	 * and API stay plain text.
	 */
	public static final String LENGTHY_MSG_SINGULAR = " thread's stack length is greater 400 lines. Large size stacks may cause StackOverflowError. ";
	public static final String LENGTHY_INLINE_MSG = LENGTHY_MSG + EXAMINE_STACK_TRACE_SUPPOSED_TODO;
	public static final String LENGTHY_INLINE_MSG_SINGULAR = LENGTHY_MSG_SINGULAR + EXAMINE_STACK_TRACE_SUPPOSED_TODO_SINGULAR;
	public static final String LENGTHY_HEADER_MSG = LENGTHY_MSG + EXAMINE_STACK_TRACE;
	public static final String LENGTHY_HEADER_MSG_SINGULAR = LENGTHY_MSG_SINGULAR + EXAMINE_STACK_TRACE_SINGULAR;
	public static final String LENGTHY_DETAILED_MSG = LENGTHY_MSG + EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR;
	public static final String LENGTHY_DETAILED_MSG_SINGULAR = LENGTHY_MSG_SINGULAR + EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR_SINGULAR;

	public static ProblemCountDescription buildLengthStackDescription(int largeStacktraceSize, StringBuilder largeStackAnchorTag, ProblemPrinter pc) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.LENGTHY_THREADS);
		try {

			// The caller's anchor builder is turned into a string and its "pc" rewritten to the
			// new counter. The builder itself is left unchanged.
			String anchor = largeStackAnchorTag.toString();
			anchor = anchor.replace("pc", "pc=" + pcDesc.getCounter());

			// Only counts above 1 use plural wording, so 0 or 1 get the singular text. Three
			// threads give "3 threads stack length is greater 400 lines..." with a linked prompt.
			String inlineDescription = largeStacktraceSize > 1 ? (largeStacktraceSize + LENGTHY_INLINE_MSG) : (largeStacktraceSize + LENGTHY_INLINE_MSG_SINGULAR);
			inlineDescription = doTokenReplacement(inlineDescription, anchor, null);

			String headerDescription = largeStacktraceSize > 1 ? (largeStacktraceSize + LENGTHY_HEADER_MSG) : (largeStacktraceSize + LENGTHY_HEADER_MSG_SINGULAR);
			headerDescription = doTokenReplacement(headerDescription, anchor, null);

			String detailedDescription = largeStacktraceSize > 1 ? (largeStacktraceSize + LENGTHY_DETAILED_MSG) : (largeStacktraceSize + LENGTHY_DETAILED_MSG_SINGULAR);

			/**
			  No Hyperlink for API Report
			 */
			String apiDescription = largeStacktraceSize > 1 ? (largeStacktraceSize + LENGTHY_MSG) : (largeStacktraceSize + LENGTHY_MSG_SINGULAR);

			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
			pcDesc.setApiDescription(apiDescription);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}

		return pcDesc;
	}
}
