/*
 * Reads a response stream as text lines, clears line endings, or fills byte buffers.
 */
package com.quamemex.baymax.memcache;

import java.io.IOException;

public abstract interface LineInputStream{
	public abstract String readLine() throws IOException;

	public abstract void clearEOL() throws IOException;

	public abstract int read(byte[] buffer) throws IOException;
}
