/*
 * Drives ThreadDumpParserOrchestrator over jstack text, log-prefixed jstack text and two JSON
 * formats, and checks what it builds. That covers the threads, their states and locks, heap and
 * top data, and the split of one input into several dumps. parse picks the format from the lines;
 * the last test shows how text of no known format is refused.
 */
package com.renvalor.fastthread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ThreadDumpParserOrchestratorTest {

	/**
	 * Collectors.toMap throws on a duplicate key, so this works only for dumps whose thread names
	 * are unique.
	 */
	private static Map<String, FThread> byName(ThreadDump dump) {
		return dump.getThreads().stream().collect(Collectors.toMap(FThread::getName, thread -> thread));
	}

	@Test
	void parsesJstackDumpWithHeapAndTop() {
		ThreadDumps dumps = new ThreadDumpParserOrchestrator().parse(JstackText.problemDump().lines(), "td.txt");

		assertEquals(1, dumps.size());
		ThreadDump dump = dumps.get(0);
		assertEquals("td.txt", dump.getFileName());
		// The JVM's deadlock report repeats t1 without adding a thread.
		assertEquals(11, dump.getThreads().size());
		Map<String, FThread> threads = byName(dump);
		assertEquals(Thread.State.BLOCKED, threads.get("worker-3").getState());
		// worker-3 is BLOCKED, and its lock id is kept as the hex text from the dump.
		assertEquals("0x00000000000c0001", threads.get("worker-3").getBlockedOnLock().getId());
		assertEquals(Thread.State.TIMED_WAITING, threads.get("holder").getState());
		assertEquals("com.acme.Cache", threads.get("holder").getHeldLocks().get(0).getLockDetails());
		assertEquals(1, threads.get("t1").getStackTrace().getStackLines().size());
		assertEquals(Thread.State.RUNNABLE, threads.get("GC Thread#0").getState());
		// The heap section's numbers are read as given: 262144 allocated and 1200 metaspace used.
		assertEquals(262144, dump.getHeapStats().getAllocatedHeapSize());
		assertEquals(1200, dump.getHeapStats().getMetaspaceUsed());
		// The first top snapshot gives 85 as the CPU for key 41; the builder test later shows it
		// as 85%.
		assertEquals(85f, dumps.getTopDatas().get(0).getCPU(41));
	}

	@Test
	void splitsTwoDumpsOfOneFile() {
		// Two complete jstack outputs, each with its own header, are joined into one list of
		// lines.
		List<String> lines = new ArrayList<>(new JstackText().header().thread("main", "RUNNABLE", "com.acme.Main.main(Main.java:3)").lines());
		lines.addAll(new JstackText().header().thread("main", "WAITING (parking)", "jdk.internal.misc.Unsafe.park(Native Method)")
				.thread("pool-1-thread-1", "RUNNABLE", "com.acme.Job.run(Job.java:9)").lines());

		ThreadDumps dumps = new ThreadDumpParserOrchestrator().parse(lines, "td.txt");

		assertEquals(2, dumps.size());
		// Each dump after the first gets a numbered file name: the second is "td.txt-2".
		assertEquals("td.txt-2", dumps.get(1).getFileName());
		assertEquals(1, dumps.get(0).getThreads().size());
		assertEquals(Thread.State.WAITING, dumps.get(1).getThreads().get(0).getState());
		// With no top section in the input, getTopDatas is null, not an empty list.
		assertNull(dumps.getTopDatas());
	}

	@Test
	void parsesDumpWithLogPrefixOnEveryLine() {
		JstackText dump = new JstackText().header();
		for (int i = 0; i < 5; i++) {
			dump.thread("pool-1-thread-" + i, "WAITING (parking)", "jdk.internal.misc.Unsafe.park(java.base@17/Native Method)",
					"- parking to wait for  <0x0000000000000007> (a java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject)");
		}
		// Every line gets the same bracketed prefix, as when a dump is copied out of an
		// application log.
		List<String> lines = dump.lines().stream().map(line -> "[app-node-1] " + line).collect(Collectors.toList());

		ThreadDump parsed = new ThreadDumpParserOrchestrator().parse(lines, "app.log").get(0);

		// The parser finds the prefix shared by all lines, strips it and keeps its text without
		// the brackets.
		assertEquals("app-node-1", parsed.getCommonPrefix());
		assertEquals(5, parsed.getThreads().size());
		// The method name drops both the "java.base@17/" module part and the parenthesised
		// location.
		assertEquals("jdk.internal.misc.Unsafe.park", parsed.getThreads().get(4).getCurrentMethodName());
	}

	@Test
	void parsesJsonDumps() {
		// Actuator-style JSON on one line: "waiter" is BLOCKED on the monitor that "owner" holds,
		// both with identityHashCode 255.
		String actuator = "{\"threads\":[{\"threadName\":\"owner\",\"threadId\":7,\"threadState\":\"RUNNABLE\",\"stackTrace\":["
				+ "{\"className\":\"com.acme.Dao\",\"methodName\":\"save\",\"fileName\":\"Dao.java\",\"lineNumber\":12,\"nativeMethod\":false}],"
				+ "\"lockedMonitors\":[{\"className\":\"java.lang.Object\",\"identityHashCode\":255}],\"lockedSynchronizers\":[]},"
				+ "{\"threadName\":\"waiter\",\"threadId\":8,\"threadState\":\"BLOCKED\",\"stackTrace\":[],\"lockedMonitors\":[],"
				+ "\"lockInfo\":{\"className\":\"java.lang.Object\",\"identityHashCode\":255},\"lockOwnerName\":\"owner\"}]}";
		ThreadDump dump = new ThreadDumpParserOrchestrator().parse(List.of(actuator), "td.json").get(0);
		Map<String, FThread> threads = byName(dump);
		assertEquals("at com.acme.Dao.save(Dao.java:12)", threads.get("owner").getStackTrace().getStackLines().get(0));
		// The lock id is the identity hash in hex: 255 becomes "0xff".
		assertEquals("0xff", threads.get("waiter").getBlockedOnLock().getId());

		// jcmd-style JSON spread over several lines; the second thread has an empty name and no
		// stack.
		List<String> jcmd = List.of("{", "\"threadDump\": {", "\"threadContainers\": [ {\"container\": \"<root>\", \"threads\": [",
				"{\"tid\": \"1\", \"name\": \"main\", \"stack\": [\"java.base/java.lang.Thread.sleep0(Native Method)\"]},",
				"{\"tid\": \"25\", \"name\": \"\", \"stack\": []} ] } ] } }");
		dump = new ThreadDumpParserOrchestrator().parse(jcmd, "td.json").get(0);
		// The "java.base/" module prefix is stripped from the frame, as in the jstack case.
		assertEquals("java.lang.Thread.sleep0", dump.getThreads().get(0).getCurrentMethodName());
		// A thread with an empty name gets a smart name built from its tid: "25" gives "#25".
		assertEquals("#25", dump.getThreads().get(1).getSmartName());
	}

	@Test
	void findsTheDeadlockOfAJcmdJsonDump() throws Exception {
		List<String> lines = Files.readAllLines(Path.of(getClass().getResource("/threads/deadlock.json").toURI()));
		ThreadDump dump = new ThreadDumpParserOrchestrator().parse(lines, "td.json").get(0);
		// The top data is null here, and deadlock detection works from the dump alone.
		List<List<FThread>> deadLocks = new AnalysisResult(dump, null).getDeadLocks();
		assertEquals(List.of("t1", "t2"), deadLocks.get(0).stream().map(FThread::getName).sorted().collect(Collectors.toList()));
	}

	@Test
	void rejectsInputOfNoKnownFormat() {
		// A lone thread line with no dump header fails with IllegalStateException, while text that
		// matches no format fails with IllegalArgumentException.
		assertThrows(IllegalStateException.class, () -> new ThreadDumpParserOrchestrator().parse(List.of("\"main\" #1 prio=5 tid=0x1 nid=0x2 runnable"), "td.txt"));
		assertThrows(IllegalArgumentException.class, () -> new ThreadDumpParserOrchestrator().parse(List.of("hello", "world"), "td.txt"));
	}
}
