/*
 * Base for REST resources: it holds shared paging parameter names and a logger named after the
 * runtime subclass.
 */
package com.quamemex.baymax.rest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestBase {
	protected static final String _PAGEINDEX = "pageCurrent";
	protected static final String _PAGESIZE = "pageSize";
	protected Logger logger = LogManager.getLogger(this.getClass());
}
