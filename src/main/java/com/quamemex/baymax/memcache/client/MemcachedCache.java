/*
 * Memcached client contract over the String-to-Object Cache, covering key checks, deletes,
 * set/add/replace stores, numeric counters, single and multi-key gets, flushes and server
 * statistics. Most operations come as overload families that add an optional expiry Date and an
 * Integer hash. Server-wide operations also accept an optional array of server identifiers.
 */
package com.quamemex.baymax.memcache.client;

import java.util.Date;
import java.util.Map;

public abstract interface MemcachedCache extends Cache<String,Object> {
	public abstract boolean keyExists(String key);

	public abstract boolean delete(String key);

	public abstract boolean delete(String key, Date expiry);

	public abstract boolean delete(String key, Integer hash,
			Date expiry);

	/**
	 * The set, add and replace families share one overload pattern: value alone, then with a hash,
	 * with an expiry, or with both. Each reports its outcome as a boolean.
	 */
	public abstract boolean set(String key, Object value);

	public abstract boolean set(String key, Object value,
			Integer hash);

	public abstract boolean set(String key, Object value,
			Date expiry);

	public abstract boolean set(String key, Object value,
			Date expiry, Integer hash);

	public abstract boolean add(String key, Object value);

	public abstract boolean add(String key, Object value,
			Integer hash);

	public abstract boolean add(String key, Object value,
			Date expiry);

	public abstract boolean add(String key, Object value,
			Date expiry, Integer hash);

	public abstract boolean replace(String key, Object value);

	public abstract boolean replace(String key, Object value,
			Integer hash);

	public abstract boolean replace(String key, Object value,
			Date expiry);

	public abstract boolean replace(String key, Object value,
			Date expiry, Integer hash);

	/**
	 * storeCounter takes either a primitive long or a boxed Long, and only the boxed form has a
	 * hash overload.
	 */
	public abstract boolean storeCounter(String key, long counter);

	public abstract boolean storeCounter(String key, Long counter);

	public abstract boolean storeCounter(String key, Long counter,
			Integer hash);

	/**
	 * getCounter returns a primitive long, so its result can never be null.
	 */
	public abstract long getCounter(String key);

	public abstract long getCounter(String key, Integer hash);

	/**
	 * addOrIncr and addOrDecr take an optional amount and, in their widest form, an expiry plus a
	 * hash. Plain incr and decr have no expiry overload.
	 */
	public abstract long addOrIncr(String key);

	public abstract long addOrIncr(String key, long inc);

	public abstract long addOrIncr(String key, long inc,
			Integer hash);

	public abstract long addOrIncr(String key, long inc,
			Date expiry, Integer hash);

	public abstract long addOrDecr(String key);

	public abstract long addOrDecr(String key, long inc);

	public abstract long addOrDecr(String key, long inc,
			Integer hash);

	public abstract long addOrDecr(String key, long inc,
			Date expiry, Integer hash);

	public abstract long incr(String key);

	public abstract long incr(String key, long inc);

	public abstract long incr(String key, long inc,
			Integer hash);

	public abstract long decr(String key);

	public abstract long decr(String key, long inc);

	public abstract long decr(String key, long inc,
			Integer hash);

	public abstract Object get(String key);

	public abstract Object get(String key, Integer hash);

	public abstract Object get(String key, Integer hash,
			boolean flag);

	/**
	 * getMultiArray returns values as an array and getMulti as a Map keyed by String. Both accept
	 * an optional Integer[] of hashes and the same boolean flag as the three-argument get.
	 */
	public abstract Object[] getMultiArray(String[] keys);

	public abstract Object[] getMultiArray(String[] keys,
			Integer[] hashes);

	public abstract Object[] getMultiArray(String[] keys,
			Integer[] hashes, boolean flag);

	public abstract Map<String, Object> getMulti(String[] keys);

	public abstract Map<String, Object> getMulti(String[] keys,
			Integer[] hashes);

	public abstract Map<String, Object> getMulti(String[] keys,
			Integer[] hashes, boolean flag);

	/**
	 * Each server-wide operation has a no-argument form and a form taking a String[] of servers.
	 * The stats results are raw, untyped Maps.
	 */
	public abstract boolean flushAll();

	public abstract boolean flushAll(String[] servers);

	public abstract Map stats();

	public abstract Map stats(String[] servers);

	public abstract Map statsItems();

	public abstract Map statsItems(String[] servers);

	public abstract Map statsSlabs();

	public abstract Map statsSlabs(String[] servers);

	public abstract Map statsCacheDump(int slabNumber, int limit);

	public abstract Map statsCacheDump(String[] servers,
			int slabNumber, int limit);

	public abstract String getCacheName();
}
