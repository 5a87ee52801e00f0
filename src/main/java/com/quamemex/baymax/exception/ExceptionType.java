/*
 * Three exception categories: user login, registration and update.
 */
package com.quamemex.baymax.exception;

/**
 * 异常类型
 */
public enum ExceptionType {

	UserLogin,
	
	UserReg,
	
	UserUpdate;
	
}
