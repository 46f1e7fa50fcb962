/*
 * Feeds sample agent output for disk, top, ping and dmesg artifacts through
 * YCrashDataType.processDeviceArtifacts and compares the problem messages it reports against the
 * default thresholds. The problems helper finds the type from the agent file name and returns the
 * problems of the result.
 */
package com.renvalor.ycrash.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.test.TestDatabases;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The device artifacts that an agent uploads are checked against the default thresholds.
 */
class YCrashDataTypeTest {

	/**
	 * One mock request is shared by every call; processDeviceArtifacts takes it with the lines.
	 */
	private final MockHttpServletRequest request = new MockHttpServletRequest();

	@BeforeEach
	void reset() throws Exception {
		TestDatabases.reset();
	}

	@Test
	void deviceArtifactsReportTheirProblems() {
		// Only /data, at 95%, is above the 80% threshold; / at 20% adds no message.
		assertEquals(List.of("File system /data is 95% full, above the threshold of 80.0%"),
				problems("disk.out", "Filesystem Size Used Avail Use% Mounted on", "/dev/sda1 50G 47G 3G 95% /data", "/dev/sda2 50G 10G 40G 20% /"));
		// The reported 95.0% is 91.0 user plus 4.0 system time.
		assertEquals(List.of("System CPU usage is 95.0%, above the threshold of 80.0%"),
				problems("top.out", "top - 10:15:30 up 3 days,  1 user,  load average: 3.10, 2.80, 2.50",
						"%Cpu(s): 91.0 us,  4.0 sy,  0.0 ni,  5.0 id,  0.0 wa,  0.0 hi,  0.0 si,  0.0 st"));
		assertEquals(List.of("25% of the packets were lost"), problems("ping.out", "4 packets transmitted, 3 received, 25% packet loss, time 3004ms"));
		// The oom-killer line at 812.3 gives no message; only the two lines that say "out of
		// memory" are reported, each quoted in full.
		assertEquals(List.of("The kernel ran out of memory: [812.4] Out of memory: Killed process 4321 (java)",
				"The kernel ran out of memory: [930.2] Memory cgroup out of memory: Killed process 5120 (java)"),
				problems("dmesg.out", "[812.3] java invoked oom-killer: gfp_mask=0x100cca", "[812.4] Out of memory: Killed process 4321 (java)",
						"[930.2] Memory cgroup out of memory: Killed process 5120 (java)"));
		// Artifacts of other types are not checked.
		assertNull(YCrashDataType.fromAgentFileName("netstat.out").processDeviceArtifacts(List.of("tcp 0 0"), request));
	}

	private List<String> problems(String agentFileName, String... lines) {
		return YCrashDataType.fromAgentFileName(agentFileName).processDeviceArtifacts(List.of(lines), request).getProblems();
	}
}
