/*
 * Builds an error log line. build and buildSimple name the logger "error" and fill in what is
 * known, setters add the request details, and toMessage writes six parenthesised fields followed
 * by the stack trace. String fields that are never set print "-".
 */
package com.quamemex.baymax.logger;

import com.quamemex.baymax.util.RequestResponseUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * 异常日志消息：应用名、请求信息、异常及其堆栈
 */
public class XMsgError extends XMsgBase {

	private String appName = "-";

	private Throwable exception;

	private String requestURL = "-";

	/**
	 * May stay null; how it prints then is up to RequestResponseUtil.getRequestParameters.
	 */
	private Map<String, String[]> requestParamMap;

	private String requestRemoteAddress = "-";

	public static XMsgError build() {
		XMsgError msg = new XMsgError();
		// All error entries go to the logger named "error".
		msg.setLogName("error");
		return msg;
	}

	public static XMsgError buildSimple(String className, String methodName, Throwable e) {
		XMsgError msg = build();
		msg.setExcuteClass(className);
		msg.setExcuteMethod(methodName);
		msg.setException(e);
		return msg;
	}

	/**
	 * Fields in parentheses, then the exception's stack trace on the following lines.
	 */
	@Override
	public String toMessage(boolean isDebugEnabled) {
		StringBuilder sb = new StringBuilder();
		sb.append("(").append(appName).append(")").append("  ");
		sb.append("(").append(getExcuteClass()).append(")").append("  ");
		sb.append("(").append(getExcuteMethod()).append(")").append("  ");
		sb.append("(").append(requestURL).append(")").append("  ");
		sb.append("(").append(requestRemoteAddress).append(")").append("  ");
		// isDebugEnabled is passed on, so how the parameters are rendered can depend on the
		// logger's debug state.
		sb.append("(").append(RequestResponseUtil.getRequestParameters(requestParamMap, isDebugEnabled)).append(")");
		// Without an exception the message is a single line.
		if (exception != null) {
			StringWriter trace = new StringWriter();
			exception.printStackTrace(new PrintWriter(trace));
			// The trace starts on a new line using the platform separator, so it appears below the
			// fields.
			sb.append(System.lineSeparator()).append(trace);
		}
		return sb.toString();
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

	public void setRequestParamMap(Map<String, String[]> requestParamMap) {
		this.requestParamMap = requestParamMap;
	}

	public void setRequestRemoteAddress(String requestRemoteAddress) {
		this.requestRemoteAddress = requestRemoteAddress;
	}
}
