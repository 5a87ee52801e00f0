/*
 * Checks the access lines RestBaseLogInterceptor writes for calls through RestHarness: one line
 * per call with class, method, elapsed seconds, status, URL, address, parameters, retcode, message
 * and data size. Methods with NoAccessLog write nothing, and a slow call is logged at WARN.
 */
package com.quamemex.baymax.rest.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quamemex.baymax.logger.LogCapture;
import com.quamemex.baymax.rest.RestHarness;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.Test;

public class RestBaseLogInterceptorTest {

	@Test
	public void writesOneAccessLine() throws Exception {
		LogCapture log = LogCapture.get();
		MockHttpResponse response = RestHarness.get("/r/list");
		assertEquals(200, response.getStatus());
		List<LogEvent> lines = log.of("access");
		assertEquals(1, lines.size());
		assertEquals(Level.INFO, lines.get(0).getLevel());
		// The seconds field allows an exponent, since a very fast call can print like 1.2E-4.
		String msg = lines.get(0).getMessage().getFormattedMessage();
		// class, method, seconds, status, URL, address, parameters, retcode, msg, size of the data array
		assertTrue(msg, msg.matches("\\(" + RestHarness.Res.class.getName().replace("$", "\\$")
				+ "\\)  \\(list\\)  \\(\\d+\\.\\d+(E-\\d+)?\\)  \\(200\\)  \\(/r/list\\)  \\(10\\.0\\.0\\.7\\)  \\(q=1\\)  \\(0\\)  \\(null\\)  \\(2\\)"));
	}

	@Test
	public void noAccessLogMethodWritesNothing() throws Exception {
		LogCapture log = LogCapture.get();
		assertEquals(200, RestHarness.get("/r/quiet").getStatus());
		assertTrue(log.of("access").isEmpty());
	}

	@Test
	public void slowCallIsWarnWithWholeEntityForNonZeroCode() throws Exception {
		LogCapture log = LogCapture.get();
		// slow returns code 50002, so the last field holds the whole entity as JSON instead of a
		// data size.
		RestHarness.get("/r/slow");
		LogEvent line = log.of("access").get(0);
		assertEquals(Level.WARN, line.getLevel());
		assertTrue(line.getMessage().getFormattedMessage().endsWith(
				"(50002)  (Required parameter is missing)  ({\"msg\":\"Required parameter is missing\",\"retcode\":50002})"));
	}
}
