/*
 * Holds the fields shared by every log entry and leaves the text to subclasses. Xlogger chooses
 * the logger by logName and, for log, the level by logLevel. Setters that return this allow
 * chained setup, and subclasses narrow their return type.
 */
package com.quamemex.baymax.logger;

import org.apache.logging.log4j.Level;

/**
 * 日志消息的基类：日志名、执行的类和方法、起止时间、日志级别和附加信息
 */
public abstract class XMsgBase {

	private String logName;

	/**
	 * Printed as "-" when no class has been set.
	 */
	private String excuteClass = "-";

	private String excuteMethod = "-";

	private long startTime;

	private long endTime;

	/**
	 * INFO unless set; Xlogger.error ignores this field and always uses ERROR.
	 */
	private Level logLevel = Level.INFO;

	private Object[] moreMsg;

	/**
	 * 日志正文
	 */
	public abstract String toMessage(boolean isDebugEnabled);

	/**
	 * 执行耗时（秒），与拦截器的 slowExecuteTime 比较
	 */
	public double getReponseTimeMillis() {
		// Both times are set by the caller; for example, start 1000 and end 3500 give 2.5. If the
		// end time is never set it stays 0 and the result is negative.
		return (endTime - startTime) / 1000.0;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getExcuteClass() {
		return excuteClass;
	}

	public XMsgBase setExcuteClass(String excuteClass) {
		this.excuteClass = excuteClass;
		return this;
	}

	public String getExcuteMethod() {
		return excuteMethod;
	}

	public XMsgBase setExcuteMethod(String excuteMethod) {
		this.excuteMethod = excuteMethod;
		return this;
	}

	public XMsgBase setStartTime(long startTime) {
		this.startTime = startTime;
		return this;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public Level getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}

	public Object[] getMoreMsg() {
		return moreMsg;
	}

	public void setMoreMsg(Object[] moreMsg) {
		this.moreMsg = moreMsg;
	}
}
