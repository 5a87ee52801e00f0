/*
 * Runnable worker that is given a MemcachedCacheClusterHelper and has start and stop controls. It
 * accepts ClusterCommand callbacks, each of which acts on a MemcachedCache.
 */
package com.quamemex.baymax.memcache.client;

public abstract interface MemcachedCacheClusterProcessor extends Runnable {
	public abstract void setHelper(MemcachedCacheClusterHelper helper);

	public abstract void executeCommand(MemcachedCacheClusterProcessor.ClusterCommand command);

	public abstract void startProcess();

	public abstract void stopProcess();

	public static abstract interface ClusterCommand {
		public abstract void execute(MemcachedCache cache);
	}
}
