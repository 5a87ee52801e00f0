/*
 * An unchecked business exception that carries a return code and a message together; toResponse
 * turns both into the same JSON reply shape that normal responses use.
 */
package com.quamemex.baymax.exception;

import com.quamemex.baymax.rest.response.DataResponse;
import com.quamemex.baymax.support.JSONAssister;

import javax.ws.rs.core.Response;

/**
 * 业务异常：携带返回码和返回信息，可直接转为 JSON 应答
 */
public class BayMaxBaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction; the code goes into the JSON reply unchanged.
	 */
	private final int retCode;

	public BayMaxBaseException(int retCode, String msg, Throwable cause) {
		super(msg, cause);
		this.retCode = retCode;
	}

	public int getRetCode() {
		return retCode;
	}

	/**
	 * 展示给调用方的原因信息，即返回码对应的信息
	 */
	public String getCauseMessage() {
		return getMessage();
	}

	/**
	 * 200 应答，JSON 内容为 {"retcode":..,"msg":..}
	 */
	public Response toResponse() {
		// The msg value is the message given at construction, which ExceptionThrowUtil's
		// two-argument overload looks up by return code.
		return JSONAssister.buildResponse(DataResponse.build_2().setRetcode(retCode).setMsg(getMessage())).build();
	}
}
