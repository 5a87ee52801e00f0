/*
 * Checks how RestExceptionHandler turns exceptions from resources into JSON bodies and log lines,
 * using RestHarness. A business exception keeps HTTP 200 with its own code and message and is
 * logged on the access logger at ERROR. Any other exception gives code 50000 and an error line
 * with stack trace; NoRowAffectException gets the same code, but its error line is at INFO.
 */
package com.quamemex.baymax.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.quamemex.baymax.logger.LogCapture;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.Test;

public class RestExceptionHandlerTest {

	@Test
	public void businessExceptionKeepsItsCodeAndMessage() throws Exception {
		LogCapture log = LogCapture.get();
		// The biz resource throws a business exception with code 10100.
		MockHttpResponse response = RestHarness.get("/r/biz");
		assertEquals(200, response.getStatus());
		assertEquals("application/json;charset=UTF-8", String.valueOf(response.getOutputHeaders().getFirst("Content-Type")));
		JSONObject body = JSONObject.parseObject(response.getContentAsString());
		assertEquals(10100, body.getIntValue("retcode"));
		assertEquals("Failed to delete the token", body.getString("msg"));
		assertEquals(1, log.of("access").size());
		LogEvent access = log.of("access").get(0);
		assertEquals(Level.ERROR, access.getLevel());
		assertTrue(access.getMessage().getFormattedMessage().contains("(10100)  (Failed to delete the token)"));
		// A business failure must not also reach the error logger.
		assertTrue(log.of("error").isEmpty());
	}

	@Test
	public void otherExceptionGives50000AndAnErrorLine() throws Exception {
		LogCapture log = LogCapture.get();
		JSONObject body = JSONObject.parseObject(RestHarness.get("/r/boom").getContentAsString());
		assertEquals(50000, body.getIntValue("retcode"));
		assertEquals("System error", body.getString("msg"));
		LogEvent error = log.of("error").get(0);
		assertEquals(Level.ERROR, error.getLevel());
		String msg = error.getMessage().getFormattedMessage();
		// The line starts with application name, resource class, method, path, client address and
		// query, as RestHarness sets them.
		assertTrue(msg, msg.startsWith("(baymax)  (" + RestHarness.Res.class.getName() + ")  (boom)  (/r/boom)  (10.0.0.7)  (q=1)"));
		// A tab followed by "at " shows the stack frames follow the exception text.
		assertTrue(msg, msg.contains("java.lang.IllegalStateException: boom") && msg.contains("\tat "));
	}

	@Test
	public void noRowAffectExceptionIsLoggedNotErrored() throws Exception {
		LogCapture log = LogCapture.get();
		assertEquals(50000, JSONObject.parseObject(RestHarness.get("/r/norow").getContentAsString()).getIntValue("retcode"));
		assertEquals(Level.INFO, log.of("error").get(0).getLevel());
	}
}
