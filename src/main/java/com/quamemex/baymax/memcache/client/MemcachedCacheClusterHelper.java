package com.quamemex.baymax.memcache.client;

/**
 * The cluster helper type handed to a MemcachedCacheClusterProcessor; the project holds no
 * implementation of its own.
 */
public abstract interface MemcachedCacheClusterHelper {

}
