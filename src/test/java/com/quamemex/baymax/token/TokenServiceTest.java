/*
 * Tests TokenService over an in-memory MapCache built on two maps that the test keeps: data holds
 * stored values and expiry holds their deadlines. Because the test owns these maps, it can check
 * exactly what the service stored without a memcached server. Service failures arrive as
 * BayMaxBaseException and are compared by return code through code(). The last test checks the
 * shape of the ids and keys that TokenUtils produces.
 */
package com.quamemex.baymax.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quamemex.baymax.exception.BayMaxBaseException;
import com.quamemex.baymax.exception.ExceptionThrowUtil;
import com.quamemex.baymax.memcache.client.MapCache;

import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TokenServiceTest {

	private final Map<String, Object> data = new HashMap<>();
	private final Map<String, Date> expiry = new HashMap<>();
	private final TokenService service = new TokenService();
	{
		service.setMemcachedCache(MapCache.of(data, expiry));
	}

	/**
	 * Returns the return code of the BayMaxBaseException that the call throws. Any other exception
	 * escapes and fails the test, and a call that throws nothing fails through fail(), so the
	 * final return is never reached.
	 */
	private static int code(Runnable call) {
		try {
			call.run();
		} catch (BayMaxBaseException e) {
			return e.getRetCode();
		}
		fail("no exception");
		return 0;
	}

	/**
	 * Rounds to the nearest minute, so a 30-minute deadline seen a few milliseconds later (29.99)
	 * still counts as 30. It throws if the id has no expiry entry.
	 */
	private long minutesLeft(String id) {
		return Math.round((expiry.get(id).getTime() - System.currentTimeMillis()) / 60000.0);
	}

	@Test
	public void tokenLifecycle() {
		String id = TokenUtils.creatTokenId();
		// A null expiry stores the token with no deadline, so no entry is made in expiry.
		assertTrue(service.addToken(id, Token.build().setTokenId(id).setValue("42"), null));
		assertNull(expiry.get(id));
		assertEquals("42", service.getToken(id).getValue());
		// getGodId parses the stored value as an integer. Later, "abc" gives null instead of an
		// exception.
		assertEquals(Integer.valueOf(42), service.getGodId(id));
		assertTrue(service.validateToken(id, "42"));
		// This overload only moves the deadline; the next check shows that the value is kept.
		assertTrue(service.updateToken(id, 30));
		assertEquals(30, minutesLeft(id));
		assertEquals("42", service.getToken(id).getValue());
		// Replacing the token with a null expiry also removes the deadline that was set above.
		assertTrue(service.updateToken(id, Token.build().setTokenId(id).setValue("abc"), null));
		assertNull(expiry.get(id));
		assertNull(service.getGodId(id));
		assertTrue(service.deleteToken(id));
		// Once a token is deleted, getToken throws TOKEN_INVALID instead of returning null.
		assertEquals(ExceptionThrowUtil.TOKEN_INVALID, code(() -> service.getToken(id)));
	}

	@Test
	public void addWithExpiryAndFailures() {
		assertTrue(service.addToken("t", Token.build().setTokenId("t").setValue("v"), 5));
		assertEquals(5, minutesLeft("t"));
		// Adding an id that already exists fails with 10098, whatever the new token holds.
		assertEquals(10098, code(() -> service.addToken("t", Token.build(), 5)));
		assertEquals(10099, code(() -> service.updateToken("missing", 5)));
		assertEquals(10100, code(() -> service.deleteToken("missing")));
		// A wrong value and an unknown id give the same TOKEN_INVALID code, so callers cannot tell
		// the two apart.
		assertEquals(ExceptionThrowUtil.TOKEN_INVALID, code(() -> service.validateToken("t", "other")));
		assertEquals(ExceptionThrowUtil.TOKEN_INVALID, code(() -> service.validateToken("missing", "v")));
	}

	@Test
	public void tokenUtilsIds() {
		byte[] raw = Base64.getDecoder().decode(TokenUtils.creatTokenId());
		// HHmmss, a four-digit counter, then 24 random bytes
		assertEquals(34, raw.length);
		// The first ten decoded bytes must all be ASCII digits, the time and counter part.
		assertTrue(new String(raw, 0, 10).matches("\\d{10}"));
		// Two ids made back to back must differ.
		assertNotEquals(TokenUtils.creatTokenId(), TokenUtils.creatTokenId());
		String key = new String(Base64.getDecoder().decode(TokenUtils.getServerTicketCacheKey()));
		// The decoded key is one character, then 36 characters of hex digits and hyphens, then 13
		// digits.
		assertTrue(key, key.matches("[a-z0-9][0-9a-f-]{36}\\d{13}"));
	}
}
