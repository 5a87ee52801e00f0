package com.quamemex.baymax.util;

/**
 * 日期工具，沿用 commons-lang3 的 DateUtils（如 addMinutes）
 */
public class DateUtils extends org.apache.commons.lang3.time.DateUtils {

}
