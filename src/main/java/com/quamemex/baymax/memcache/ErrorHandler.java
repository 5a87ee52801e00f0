/*
 * Callback contract for failures in a memcached client. Each method receives the client and the
 * thrown error; the get, set and delete callbacks also receive the affected key or keys.
 */
package com.quamemex.baymax.memcache;

public abstract interface ErrorHandler {
	public abstract void handleErrorOnInit(MemCachedClient client, Throwable throwable);

	public abstract void handleErrorOnGet(MemCachedClient client, Throwable throwable, String key);

	public abstract void handleErrorOnGet(MemCachedClient client, Throwable throwable, String[] keys);

	public abstract void handleErrorOnSet(MemCachedClient client, Throwable throwable, String key);

	public abstract void handleErrorOnDelete(MemCachedClient client, Throwable throwable, String key);

	public abstract void handleErrorOnFlush(MemCachedClient client, Throwable throwable);

	public abstract void handleErrorOnStats(MemCachedClient client, Throwable throwable);
}
