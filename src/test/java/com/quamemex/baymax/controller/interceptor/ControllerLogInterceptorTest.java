/*
 * Drives ControllerLogInterceptor and ControllerExceptionResolver with Spring mock requests and a
 * plain handler class, capturing what the access and error loggers write. call runs preHandle,
 * sets the argument attribute and then runs postHandle, the order a request takes. The expected
 * lines show the field order: class, method, a time, status, path, client address, parameters,
 * method, Referer, User-Agent, user, operator and the argument. The address comes from X-Real-IP,
 * then X-Forwarded-For, then the remote address, skipping empty headers.
 */
package com.quamemex.baymax.controller.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quamemex.baymax.exception.NoRowAffectException;
import com.quamemex.baymax.logger.LogCapture;
import com.quamemex.baymax.logger.NoAccessLog;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.method.HandlerMethod;

public class ControllerLogInterceptorTest {

	/**
	 * Handler target: hello is logged, quiet carries NoAccessLog and must produce no access line.
	 */
	public static class Ctl {
		public void hello() {
		}

		@NoAccessLog
		public void quiet() {
		}
	}

	/**
	 * Fixed ids keep the line predictable; the blank operator id is expected to print as "-".
	 */
	private final ControllerLogInterceptor interceptor = new ControllerLogInterceptor() {
		protected String getUserId(HttpServletRequest request, HttpServletResponse response) {
			return "u7";
		}

		protected String getOperatorId(HttpServletRequest request, HttpServletResponse response) {
			return " ";
		}
	};

	private static MockHttpServletRequest request(String realIp, String forwardedFor) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/hello");
		req.setRemoteAddr("10.1.1.1");
		req.addParameter("a", "1");
		req.addHeader("Referer", "http://ref/");
		req.addHeader("User-Agent", "agent");
		if (realIp != null) req.addHeader("X-Real-IP", realIp);
		if (forwardedFor != null) req.addHeader("X-Forwarded-For", forwardedFor);
		return req;
	}

	/**
	 * Runs one request through the interceptor and returns what the access logger wrote.
	 */
	private List<LogEvent> call(MockHttpServletRequest req, String method) throws Exception {
		LogCapture log = LogCapture.get();
		HandlerMethod handler = new HandlerMethod(new Ctl(), Ctl.class.getMethod(method));
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertTrue(interceptor.preHandle(req, response, handler));
		// Set between preHandle and postHandle; its value is expected as the last field of the
		// line.
		req.setAttribute(ControllerLogInterceptor.__ARG_NAME, "body");
		interceptor.postHandle(req, response, handler, null);
		return log.of("access");
	}

	@Test
	public void writesAccessLine() throws Exception {
		// The empty X-Real-IP is passed over and the whole X-Forwarded-For value is logged as the
		// address.
		List<LogEvent> lines = call(request("", "2.2.2.2, 3.3.3.3"), "hello");
		assertEquals(1, lines.size());
		assertEquals(Level.INFO, lines.get(0).getLevel());
		String msg = lines.get(0).getMessage().getFormattedMessage();
		// The part between method name and status is a time that varies, so only the start and end
		// are compared.
		assertTrue(msg, msg.startsWith("(" + Ctl.class.getName() + ")  (hello)  ("));
		assertTrue(msg, msg.endsWith("(200)  (/hello)  (2.2.2.2, 3.3.3.3)  (a=1)  (POST)  (http://ref/)  (agent)  (u7)  (-)  (body)"));
	}

	@Test
	public void addressPrefersRealIpThenForwardedThenRemote() throws Exception {
		String[][] cases = { { "1.1.1.1", "2.2.2.2", "1.1.1.1" }, { null, null, "10.1.1.1" } };
		for (String[] c : cases) {
			String msg = call(request(c[0], c[1]), "hello").get(0).getMessage().getFormattedMessage();
			assertTrue(msg, msg.contains("(/hello)  (" + c[2] + ")  "));
		}
	}

	@Test
	public void noAccessLogMethodWritesNothing() throws Exception {
		assertTrue(call(request(null, null), "quiet").isEmpty());
	}

	@Test
	public void exceptionResolverWritesErrorLineAndReturnsNull() throws Exception {
		LogCapture log = LogCapture.get();
		HandlerMethod handler = new HandlerMethod(new Ctl(), Ctl.class.getMethod("hello"));
		ControllerExceptionResolver resolver = new ControllerExceptionResolver();
		// Both exceptions must resolve to null; the IllegalStateException gives an ERROR line with
		// its stack trace, NoRowAffectException an INFO line.
		for (Exception e : new Exception[] { new IllegalStateException("boom"), new NoRowAffectException() }) {
			assertNull(resolver.resolveException(request("1.1.1.1", null), new MockHttpServletResponse(), handler, e));
		}
		List<LogEvent> lines = log.of("error");
		assertEquals(Level.ERROR, lines.get(0).getLevel());
		String msg = lines.get(0).getMessage().getFormattedMessage();
		assertTrue(msg, msg.startsWith("(baymax)  (" + Ctl.class.getName() + ")  (hello)  (/hello)  (1.1.1.1)  (a=1)"));
		assertTrue(msg, msg.contains("java.lang.IllegalStateException: boom"));
		assertEquals(Level.INFO, lines.get(1).getLevel());
	}
}
