/*
 * Checks the response builders: an empty-parameter response renders as JSON with 50002, and
 * renderResponse copies a business exception's code and message but maps any other exception to
 * 50000 and "System error".
 */
package com.quamemex.baymax.rest.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.quamemex.baymax.exception.ExceptionThrowUtil;

import org.junit.Test;

public class ResponseTest {

	@Test
	public void emptyParamterGives50002AsJson() {
		JSONObject json = JSONObject.parseObject(PageResponse.emptyParamter_2().toString());
		assertEquals(50002, json.getIntValue("retcode"));
		assertEquals("Required parameter is missing", json.getString("msg"));
	}

	@Test
	public void renderResponseTakesBusinessCodeElse50000() {
		// The exception is built with code 10099 and message "no update", both expected back
		// unchanged.
		MapResponse biz = MapResponse.build_2().renderResponse(ExceptionThrowUtil.obtainException(null, 10099, "no update"));
		assertEquals(10099, biz.getRetcode());
		assertEquals("no update", biz.getMsg());
		MapResponse other = MapResponse.build_2().renderResponse(new IllegalArgumentException("x"));
		assertEquals(50000, other.getRetcode());
		assertEquals("System error", other.getMsg());
	}
}
