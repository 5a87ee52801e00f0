/*
 * A name and value fixed at construction; MemcacheSession keeps a list of these under each session
 * ID in the cache.
 */
package com.quamemex.baymax.session;

import java.io.Serializable;

/**
 * session 中的一个属性（名称和值）
 */
public class AttributeBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private Object value;

	public AttributeBean(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
