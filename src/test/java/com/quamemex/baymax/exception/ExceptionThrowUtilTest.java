package com.quamemex.baymax.exception;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.core.Response;

import org.junit.Test;

public class ExceptionThrowUtilTest {

	@Test
	public void obtainExceptionResponseCarriesCodeAndMessage() {
		Response response = ExceptionThrowUtil.obtainException(null, 10100).toResponse();
		assertEquals(200, response.getStatus());
		assertEquals("application/json;charset=UTF-8", response.getMetadata().getFirst("Content-Type"));
		JSONObject body = JSONObject.parseObject((String) response.getEntity());
		assertEquals(10100, body.getIntValue("retcode"));
		assertEquals("Failed to delete the token", body.getString("msg"));
	}
}
