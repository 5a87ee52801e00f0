package com.quamemex.baymax.exception;

/**
 * 运行错误
 */
public class BayMaxRuntimeException extends RuntimeException {

}
