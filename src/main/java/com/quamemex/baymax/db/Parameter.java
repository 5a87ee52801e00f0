/*
 * A map of named query parameters, filled from positional values or from key/value pairs.
 */
package com.quamemex.baymax.db;

import java.util.HashMap;

/**
 * 查询参数
 */
public class Parameter extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
	
	/** 按顺序以p1、p2……为键存放参数 */
	public Parameter(Object... values){
		if(values != null){
			for (int i = 0; i < values.length; i++) {
				// Keys start at p1, so new Parameter("x", 5) gives {p1=x, p2=5}.
				put("p"+(i+1), values[i]);
			}
		}
	}
	
	/** 每项为{键, 值}，长度不为2的项忽略 */
	public Parameter(Object[][] parameters){
		if(parameters != null){
			for (Object[] os : parameters) {
				if(os.length == 2){
					put((String)os[0], os[1]);
				}
			}
		}
	}

}
