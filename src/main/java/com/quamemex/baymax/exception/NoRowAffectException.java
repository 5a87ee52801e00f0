/*
 * Has no fields or methods; its type alone lets handlers tell the zero-rows case apart.
 */
package com.quamemex.baymax.exception;

/**
 * 影响行数为0的异常：异常处理只记普通日志，不记错误日志
 */
public class NoRowAffectException extends BayMaxRuntimeException {

	private static final long serialVersionUID = 1L;

}
