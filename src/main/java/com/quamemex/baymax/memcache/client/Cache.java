/*
 * Generic key-value cache contract: store with an optional Date or int expiry, fetch, remove, or
 * clear.
 */
package com.quamemex.baymax.memcache.client;

import java.util.Date;

public abstract interface Cache<K, V>
{
	public abstract V put(K key, V value);

	public abstract V put(K key, V value, Date expiry);

	public abstract V put(K key, V value, int expiry);

	public abstract V get(K key);

	public abstract V remove(K key);

	public abstract boolean clear();
}
