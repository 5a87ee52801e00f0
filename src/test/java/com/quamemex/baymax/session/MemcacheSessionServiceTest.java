/*
 * Tests MemcacheSessionService over a MapCache, so stored values and expiries can be read from the
 * two maps. Attributes of a session live under the session id with a 20-minute timeout, while
 * values live under their own keys joined with an underscore and keep their own expiry. A service
 * with no session set must swallow failures and answer with an empty list or null.
 */
package com.quamemex.baymax.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quamemex.baymax.memcache.client.MapCache;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MemcacheSessionServiceTest {

	private final Map<String, Object> data = new HashMap<>();
	private final Map<String, Date> expiry = new HashMap<>();

	/**
	 * Each call builds a new session and service over this test's maps.
	 */
	private MemcacheSessionService service() {
		MemcacheSession session = new MemcacheSession();
		session.setMemcachedCache(MapCache.of(data, expiry));
		// Taken as minutes: the expiry check expects about 20 minutes from now.
		session.setSessionTimeout(20);
		MemcacheSessionService service = new MemcacheSessionService();
		service.setmemcacheSession(session);
		return service;
	}

	@Test
	public void attributesRefreshAndDelete() throws Exception {
		MemcacheSessionService s = service();
		s.setAttribute("s1", "a", 1);
		s.setAttribute("s1", "b", "x");
		s.setAttribute("s1", "a", 2);
		assertEquals(2, s.getAttribute("s1", "a"));
		assertNull(s.getAttribute("s1", " "));
		// Setting "a" again moves it behind "b", so names follow the latest write.
		assertEquals(Arrays.asList("b", "a"), s.getAttributeNames("s1"));
		assertEquals("x", s.getAttributes("s1").get(0).getValue());
		// Milliseconds left until expiry, divided by 60000 and rounded, give the 20-minute
		// timeout.
		assertEquals(20, Math.round((expiry.get("s1").getTime() - System.currentTimeMillis()) / 60000.0));
		s.removeAttribute("s1", "b");
		assertEquals(Arrays.asList("a"), s.getAttributeNames("s1"));

		Long before = s.getLastAccessdTime("s1");
		Date oldExpiry = expiry.get("s1");
		// A short sleep so the refreshed access time and expiry can be strictly later.
		Thread.sleep(5);
		s.refreshSession("s1");
		assertTrue(s.getLastAccessdTime("s1") > before);
		assertTrue(expiry.get("s1").after(oldExpiry));

		s.deleteSession("s1");
		assertTrue(s.getAttributes("s1").isEmpty());
		assertNull(s.getLastAccessdTime("s1"));
	}

	@Test
	public void valuesWithAndWithoutExpiry() {
		MemcacheSessionService s = service();
		Date at = new Date(System.currentTimeMillis() + 60000);
		s.putValue("s1", "v", "plain", null);
		s.putValue("s1", "w", "timed", at);
		assertEquals("plain", s.getValue("s1", "v"));
		assertEquals("timed", s.getValue("s1", "w"));
		assertEquals(at, expiry.get("s1_w"));
		// A value with no expiry is stored with a null entry in the expiry map, not left out.
		assertTrue(expiry.containsKey("s1_v") && expiry.get("s1_v") == null);
		s.removeValue("s1", "v");
		assertNull(s.getValue("s1", "v"));
		// Values are kept apart from attributes, so the session's attribute list stays empty.
		assertTrue(s.getAttributes("s1").isEmpty());
	}

	@Test
	public void failuresAreSwallowed() {
		// No session is configured, so each call fails inside and returns an empty list or null.
		MemcacheSessionService s = new MemcacheSessionService();
		assertTrue(s.getAttributes("s1").isEmpty());
		assertNull(s.getAttributeNames("s1"));
		assertNull(s.getLastAccessdTime("s1"));
	}
}
