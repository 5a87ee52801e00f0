/*
 * Flattens request parameters for logging; pairs appear in the map's iteration order.
 */
package com.quamemex.baymax.util;

import java.util.Map;

/**
 * 请求参数转为日志文本
 */
public class RequestResponseUtil {

    /** 非调试级别下单个参数值在日志中保留的最大长度 */
    private static final int MAX_VALUE_LENGTH = 100;

    /**
     * name=v1,v2&name2=v; longer values are cut unless debug is enabled. A null map gives "".
     */
    public static String getRequestParameters(Map<String, String[]> paramMap, boolean isDebugEnabled) {
        StringBuilder sb = new StringBuilder();
        if (paramMap == null) {
            return sb.toString();
        }
        for (Map.Entry<String, String[]> entry : paramMap.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=");
            // A null array logs as empty, and {"a", "b"} joins to a,b.
            String value = entry.getValue() == null ? "" : String.join(",", entry.getValue());
            // The check follows the join, so with the limit of 100 a 150-character joined value
            // becomes its first 100 characters plus "...", 103 in all; keys are never shortened.
            if (!isDebugEnabled && value.length() > MAX_VALUE_LENGTH) {
                value = value.substring(0, MAX_VALUE_LENGTH) + "...";
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
