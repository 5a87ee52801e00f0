/*
 * Creates BayMaxBaseException: callers give a return code and, unless they also pass a message,
 * the text is looked up by that code.
 */
package com.quamemex.baymax.exception;

import com.quamemex.baymax.support.ResponseCodeProperties;

/**
 * 业务异常的创建工具，信息默认取自 responsecode.properties
 */
public class ExceptionThrowUtil {

	/** token 无效的返回码 */
	public static final int TOKEN_INVALID = 10097;

	public static BayMaxBaseException obtainException(Throwable cause, int retCode) {
		return obtainException(cause, retCode, ResponseCodeProperties.getProperty(retCode));
	}

	public static BayMaxBaseException obtainException(Throwable cause, int retCode, String msg) {
		return new BayMaxBaseException(retCode, msg, cause);
	}

	public static BayMaxBaseException tokenInvalidException(Throwable cause) {
		// Shortcut for code 10097 together with its looked-up message.
		return obtainException(cause, TOKEN_INVALID);
	}
}
