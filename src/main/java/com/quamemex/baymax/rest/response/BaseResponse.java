/*
 * A serializable reply base whose setters return this for chaining; toString serialises the whole
 * object with fastjson, so properties that subclasses expose through getters also appear in the
 * text.
 */
package com.quamemex.baymax.rest.response;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * 返回结果的基类：返回码和返回信息，toString 为对象的 JSON
 */
public class BaseResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private int retcode;

	private String msg;

	public int getRetcode() {
		return retcode;
	}

	/**
	 * A chain continues as BaseResponse after this call, so subclass-only setters need a cast or
	 * must be called first.
	 */
	public BaseResponse setRetcode(int retcode) {
		this.retcode = retcode;
		return this;
	}

	public String getMsg() {
		return msg;
	}

	public BaseResponse setMsg(String msg) {
		this.msg = msg;
		return this;
	}

	/**
	 * The REST access log parses this text as JSON to read retcode, msg and data.
	 */
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
