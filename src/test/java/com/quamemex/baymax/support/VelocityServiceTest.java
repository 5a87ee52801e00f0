/*
 * Tests VelocityService against a real Velocity engine that loads templates from the classpath and
 * throws away its own log output. The tests cover three paths: merging a template into a file,
 * merging a template file into a string, and merging inline template text into a string. A parse
 * error must come out wrapped in another exception and be logged. The instance initializer gives
 * every test a fresh service. TemporaryFolder gives the file test a scratch root that is removed
 * afterwards.
 */
package com.quamemex.baymax.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quamemex.baymax.logger.LogCapture;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VelocityServiceTest {

	private static final String VM = "com/quamemex/baymax/support/greeting.vm";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final VelocityService service = new VelocityService();
	{
		// Velocity reads these properties when init() runs, so they must all be set before that
		// call. The classpath loader resolves VM from the classpath root, and NullLogChute keeps
		// the engine quiet.
		VelocityEngine engine = new VelocityEngine();
		engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
		engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
		engine.init();
		service.setVelocityEngine(engine);
	}

	@Test
	public void mergeToFileAddsCurrentDate() throws Exception {
		Map<String, Object> context = new HashMap<>();
		context.put("name", "Ann");
		// Neither a nor b exists yet, so the test passes only if mergeToFile creates the missing
		// parent folders.
		File out = service.mergeToFile(VM, new File(tmp.getRoot(), "a/b/out.txt").getPath(), context);
		// The next test renders the same template through mergeFileToString as just "Hello Bob",
		// so the " on Date" text appears only on this file path.
		assertEquals("Hello Ann on Date", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		// no writer on a path under a plain file
		assertNull(service.mergeToFile(VM, new File(out, "x.txt").getPath(), null));
	}

	@Test
	public void mergeFileToStringAndMergeToString() throws Exception {
		Map<String, Object> context = new HashMap<>();
		context.put("name", "Bob");
		assertEquals("Hello Bob", service.mergeFileToString(VM, context));
		Map<Object, Object> map = new HashMap<>();
		map.put("who", "Zed");
		// Unlike the other two methods, mergeToString takes the template text itself rather than a
		// resource path, and its context is a Map of Object keys.
		assertEquals("Hi Zed", service.mergeToString("Hi $who", map));
	}

	@Test
	public void templateErrorIsWrappedAndLogged() {
		// The capture is taken before the failing call so that the error logged during it is
		// recorded.
		LogCapture log = LogCapture.get();
		try {
			service.mergeToString("#if(", new HashMap<Object, Object>());
			fail("no exception");
		} catch (Exception e) {
			// Only the cause is checked, so whatever wrapper type the service throws is accepted,
			// as long as it carries Velocity's ParseErrorException.
			assertTrue(e.getCause() instanceof ParseErrorException);
		}
		// The first error record must start with a fixed prefix that names the service class and
		// the method that failed.
		assertTrue(log.of("error").get(0).getMessage().getFormattedMessage()
				.startsWith("(-)  (" + VelocityService.class.getName() + ")  (mergeToString)"));
	}
}
