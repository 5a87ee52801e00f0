/*
 * Access-log entry for a REST call. build names the logger "access", the chained setters record
 * the request and the handler, the reponse setters record the outcome, and toMessage writes ten
 * parenthesised fields two spaces apart. Every string field starts as "-", so a field that is
 * never set still keeps its place and the field positions stay fixed.
 */
package com.quamemex.baymax.logger;

import com.quamemex.baymax.util.RequestResponseUtil;

import java.util.Map;

/**
 * rest 接口的访问日志消息
 */
public class XMsgRestful extends XMsgBase {

	private String requestURL = "-";

	private Map<String, String[]> requestParamMap;

	private String requestRemoteAddress = "-";

	private String reponseStatus = "-";

	private String reponseReturnCode = "-";

	private String reponseReturnMsg = "-";

	private String reponseParams = "-";

	/**
	 * requestTypeMap names the request types the parser records; the message does not use it.
	 */
	public static XMsgRestful build(Map<String, String> requestTypeMap) {
		XMsgRestful msg = new XMsgRestful();
		// Xlogger looks up the logger by this name.
		msg.setLogName("access");
		return msg;
	}

	/**
	 * Fields in parentheses, two spaces apart, in the form of XMsgActionAccess.
	 */
	@Override
	public String toMessage(boolean isDebugEnabled) {
		StringBuilder sb = new StringBuilder();
		sb.append("(").append(getExcuteClass()).append(")").append("  ");
		sb.append("(").append(getExcuteMethod()).append(")").append("  ");
		// The elapsed value from XMsgBase, for example 0.25 for a start of 0 and an end of 250; it
		// depends on both times having been set.
		sb.append("(").append(getReponseTimeMillis()).append(")").append("  ");
		sb.append("(").append(reponseStatus).append(")").append("  ");
		sb.append("(").append(requestURL).append(")").append("  ");
		sb.append("(").append(requestRemoteAddress).append(")").append("  ");
		// Rendered by the same helper as in XMsgError, with the debug flag passed through.
		sb.append("(").append(RequestResponseUtil.getRequestParameters(requestParamMap, isDebugEnabled)).append(")").append("  ");
		sb.append("(").append(reponseReturnCode).append(")").append("  ");
		sb.append("(").append(reponseReturnMsg).append(")").append("  ");
		sb.append("(").append(reponseParams).append(")");
		return sb.toString();
	}

	/**
	 * Overridden only to return XMsgRestful, so chains such as
	 * build(...).setExcuteClass(...).setRequestURL(...) compile without a cast.
	 */
	@Override
	public XMsgRestful setExcuteClass(String excuteClass) {
		super.setExcuteClass(excuteClass);
		return this;
	}

	@Override
	public XMsgRestful setExcuteMethod(String excuteMethod) {
		super.setExcuteMethod(excuteMethod);
		return this;
	}

	@Override
	public XMsgRestful setStartTime(long startTime) {
		super.setStartTime(startTime);
		return this;
	}

	public String getRequestURL() {
		return requestURL;
	}

	/**
	 * Returns this like the overrides above, unlike the reponse setters, which return void and
	 * cannot be chained.
	 */
	public XMsgRestful setRequestURL(String requestURL) {
		this.requestURL = requestURL;
		return this;
	}

	public Map<String, String[]> getRequestParamMap() {
		return requestParamMap;
	}

	public XMsgRestful setRequestParamMap(Map<String, String[]> requestParamMap) {
		this.requestParamMap = requestParamMap;
		return this;
	}

	public String getRequestRemoteAddress() {
		return requestRemoteAddress;
	}

	public XMsgRestful setRequestRemoteAddress(String requestRemoteAddress) {
		this.requestRemoteAddress = requestRemoteAddress;
		return this;
	}

	public void setReponseStatus(String reponseStatus) {
		this.reponseStatus = reponseStatus;
	}

	public String getReponseReturnCode() {
		return reponseReturnCode;
	}

	public void setReponseReturnCode(String reponseReturnCode) {
		this.reponseReturnCode = reponseReturnCode;
	}

	public void setReponseReturnMsg(String reponseReturnMsg) {
		this.reponseReturnMsg = reponseReturnMsg;
	}

	public void setReponseParams(String reponseParams) {
		this.reponseParams = reponseParams;
	}
}
