/*
 * Builds jstack-style thread dump text for the tests. Each builder method appends to one list and
 * returns this, so calls chain, and lines() returns that same list. thread numbers threads from a
 * counter that starts at 0x20 and rises by one per thread, so each nid follows from the order in
 * which threads are added.
 */
package com.renvalor.fastthread;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds jstack dumps for the tests.
 */
class JstackText {

	private final List<String> lines = new ArrayList<>();
	/**
	 * Decimal after '#', hex in the tid suffix and hex after nid=0x. The counter is incremented
	 * only after the nid is written, so all three refer to the same number.
	 */
	private int nid = 0x20;

	JstackText header() {
		// The dump starts with a timestamp line, the VM title and a blank line.
		lines.add("2024-01-15 10:20:30");
		lines.add("Full thread dump OpenJDK 64-Bit Server VM (17.0.9+9 mixed mode, sharing):");
		lines.add("");
		return this;
	}

	/**
	 * A thread; each line of body is a frame ("x.Y.z(Y.java:1)") or a lock line ("- locked ...").
	 */
	JstackText thread(String name, String state, String... body) {
		// For the first thread this writes "#32", a tid ending in "20" and nid=0x20.
		lines.add("\"" + name + "\" #" + nid + " prio=5 os_prio=0 cpu=1.00ms elapsed=5.00s tid=0x00007f00000000" + Integer.toHexString(nid)
				+ " nid=0x" + Integer.toHexString(nid++) + " waiting  [0x0000]");
		lines.add("   java.lang.Thread.State: " + state);
		for (String line : body) {
			// Lines starting "- " stay lock lines; any other line becomes an "at " frame, and both
			// are tab-indented.
			lines.add("\t" + (line.startsWith("- ") ? line : "at " + line));
		}
		// A blank line closes each thread block.
		lines.add("");
		return this;
	}

	JstackText line(String line) {
		lines.add(line);
		return this;
	}

	List<String> lines() {
		// The list is returned as it is, so anything added to it later shows up in the dump.
		return lines;
	}

	/**
	 * A dump with a deadlock (t1, t2), six workers blocked behind "holder", a thread building an
	 * IllegalStateException, a GC thread and the JVM's own deadlock report, then a heap summary and
	 * a top snapshot in which "thrower" (nid 0x29 = 41) uses 85% CPU.
	 */
	static JstackText problemDump() {
		// holder takes 0x20 and the six workers take 0x21 to 0x26. t1 and t2 are 0x27 and 0x28, so
		// thrower gets 0x29.
		JstackText dump = new JstackText().header()
				.thread("holder", "TIMED_WAITING (sleeping)", "java.lang.Thread.sleep(java.base@17.0.9/Native Method)",
						"com.acme.Cache.refresh(Cache.java:40)", "- locked <0x00000000000c0001> (a com.acme.Cache)", "com.acme.Worker.run(Worker.java:12)");
		// Every worker waits on the monitor that holder has locked.
		for (int i = 1; i <= 6; i++) {
			dump.thread("worker-" + i, "BLOCKED (on object monitor)", "com.acme.Cache.get(Cache.java:20)",
					"- waiting to lock <0x00000000000c0001> (a com.acme.Cache)", "com.acme.Worker.run(Worker.java:10)");
		}
		// t1 holds one account and waits for the one t2 holds, and t2 does the reverse, which
		// forms the deadlock.
		return dump.thread("t1", "BLOCKED (on object monitor)", "com.acme.Transfer.move(Transfer.java:5)",
				"- waiting to lock <0x00000000000d0002> (a com.acme.Account)", "- locked <0x00000000000d0001> (a com.acme.Account)")
				.thread("t2", "BLOCKED (on object monitor)", "com.acme.Transfer.move(Transfer.java:5)",
						"- waiting to lock <0x00000000000d0001> (a com.acme.Account)", "- locked <0x00000000000d0002> (a com.acme.Account)")
				.thread("thrower", "RUNNABLE", "java.lang.Throwable.fillInStackTrace(java.base@17.0.9/Native Method)",
						"java.lang.Throwable.<init>(java.base@17.0.9/Throwable.java:271)", "java.lang.RuntimeException.<init>(java.base@17.0.9/RuntimeException.java:52)",
						"java.lang.IllegalStateException.<init>(java.base@17.0.9/IllegalStateException.java:55)", "com.acme.Parser.parse(Parser.java:77)")
				.line("\"GC Thread#0\" os_prio=0 cpu=1.00ms elapsed=5.00s tid=0x00007f0000000099 nid=0x99 runnable").line("")
				.line("Found one Java-level deadlock:").line("=============================").line("\"t1\":")
				.line("  waiting to lock monitor 0x00007f3c8c003c80 (object 0x00000000000d0002, a com.acme.Account),").line("  which is held by \"t2\"")
				.line("Java stack information for the threads listed above:").line("\"t1\":").line("\tat com.acme.Transfer.move(Transfer.java:5)")
				.line("Found 1 deadlock.").line("").line("Heap")
				.line(" garbage-first heap   total 262144K, used 20480K [0x0000000700000000, 0x0000000800000000)")
				.line("  region size 1024K, 21 young (21504K), 0 survivors (0K)")
				.line(" Metaspace       used 1200K, committed 1344K, reserved 1114112K")
				.line("top - 10:20:31 up 5 days,  1 user,  load average: 0.52, 0.58, 0.59")
				.line("Threads:  12 total,   1 running,  11 sleeping,   0 stopped,   0 zombie").line("")
				.line("    PID USER      PR  NI    VIRT    RES    SHR S  %CPU  %MEM     TIME+ COMMAND")
				.line("     41 app       20   0 8123456 512000  20000 R  85,0   3.2   1:23.45 java")
				.line("     32 app       20   0 8123456 512000  20000 S   0.0   3.2   0:00.01 java");
	}
}
