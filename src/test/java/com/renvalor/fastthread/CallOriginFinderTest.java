/*
 * Checks which origin type and source CallOriginFinder reports for short stack traces. The find
 * helper turns each frame into an "at " line, adds the lines to a new StackTrace in the order
 * given, and calls find with the thread name and false.
 */
package com.renvalor.fastthread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.fastthread.entity.CallOrigin;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.util.CallOriginFinder;

import java.util.List;

import org.junit.jupiter.api.Test;

class CallOriginFinderTest {

	private static CallOrigin find(String threadName, String... frames) {
		StackTrace stackTrace = new StackTrace();
		for (String frame : frames) {
			stackTrace.getStackLines().add("at " + frame);
		}
		return CallOriginFinder.find(threadName, stackTrace, false);
	}

	@Test
	void findsServletDaoBackendAndHostOrigins() {
		// The servlet frame below the socket read is reported as the user-code source.
		CallOrigin servlet = find("http-nio-8080-exec-1", "java.net.SocketInputStream.socketRead0(Native Method)",
				"com.acme.web.OrderServlet.doGet(OrderServlet.java:42)", "javax.servlet.http.HttpServlet.service(HttpServlet.java:655)",
				"org.apache.coyote.http11.Http11Processor.service(Http11Processor.java:391)");
		assertEquals(CallOrigin.Type.userCode, servlet.getOriginType());
		assertEquals("com.acme.web.OrderServlet.doGet", servlet.getSource());

		// Below the driver's stream read, the DAO frame is reported as the source.
		CallOrigin dao = find("pool-1-thread-1", "com.mysql.cj.protocol.ReadAheadInputStream.fill(ReadAheadInputStream.java:107)",
				"com.acme.OrderDAO.findOrders(OrderDAO.java:88)", "com.acme.OrderService.list(OrderService.java:20)");
		assertEquals(CallOrigin.Type.DAO, dao.getOriginType());
		assertEquals("com.acme.OrderDAO.findOrders", dao.getSource());

		CallOrigin tomcat = find("http-nio-8080-exec-2", "sun.nio.ch.Net.poll(Native Method)",
				"org.apache.tomcat.util.net.NioEndpoint$NioSocketWrapper.read(NioEndpoint.java:1279)");
		// A socket read inside the connector's endpoint is reported as the front end "Tomcat
		// Server".
		assertEquals(List.of(CallOrigin.Type.Frontend, "Tomcat Server"), List.of(tomcat.getOriginType(), tomcat.getSource()));

		CallOrigin parked = find("pool-1-thread-1", "jdk.internal.misc.Unsafe.park(java.base@17/Native Method)",
				"java.util.concurrent.locks.LockSupport.park(java.base@17/LockSupport.java:341)", "com.acme.Job.run(Job.java:9)");
		// Both park frames are passed over, and the first application frame becomes the source.
		assertEquals("com.acme.Job.run", parked.getSource());

		CallOrigin host = find("OkHttp api.acme.io", "java.lang.Object.wait(Native Method)", "okhttp3.internal.Foo.run(Foo.java:1)");
		// For an OkHttp thread, the host after the prefix in the thread name is the backend
		// source.
		assertEquals(List.of(CallOrigin.Type.Backend, "api.acme.io"), List.of(host.getOriginType(), host.getSource()));
	}
}
