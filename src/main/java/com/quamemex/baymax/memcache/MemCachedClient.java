package com.quamemex.baymax.memcache;

/**
 * The memcached client type that ErrorHandler reports on; the project holds no client of its own.
 */
public abstract interface MemCachedClient {

}
