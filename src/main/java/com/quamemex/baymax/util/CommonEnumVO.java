/*
 * Mutable holder pairing a name with a value of any type, filled through setters; both start null.
 */
package com.quamemex.baymax.util;

/**
 * 枚举项的名称和值
 */
public class CommonEnumVO {

    private String name;

    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
