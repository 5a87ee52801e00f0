/*
 * Builds a MemcachedCache proxy backed by two maps the test owns, so a test can read stored values
 * and expiries directly. add, replace and set store the value and its expiry, or null when the
 * call has no date argument.
 */
package com.quamemex.baymax.memcache.client;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Map;

/**
 * Test MemcachedCache over a map: get, set, add, replace and delete with memcached's rules;
 * the expiry of each stored key is kept in a second map.
 */
public class MapCache {

	public static MemcachedCache of(Map<String, Object> data, Map<String, Date> expiry) {
		return (MemcachedCache) Proxy.newProxyInstance(MemcachedCache.class.getClassLoader(),
				new Class<?>[] { MemcachedCache.class }, (proxy, m, a) -> {
					// Every supported method takes the key as its first argument.
					String key = (String) a[0];
					switch (m.getName()) {
					case "get":
						return data.get(key);
					case "delete":
						expiry.remove(key);
						return data.remove(key) != null;
					case "add":
						// add refuses an existing key and replace a missing one, both returning
						// false without storing.
						if (data.containsKey(key)) return false;
						break;
					case "replace":
						if (!data.containsKey(key)) return false;
						break;
					case "set":
						break;
					default:
						// Any other method fails, so an unexpected call shows up in the test.
						throw new UnsupportedOperationException(m.toString());
					}
					data.put(key, a[1]);
					expiry.put(key, a.length > 2 ? (Date) a[2] : null);
					return true;
				});
	}
}
