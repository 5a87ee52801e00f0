/*
 * Holds one controller access record and renders it as a single log line. Most string fields start
 * as "-" so unset values still print. The interceptor fills the fields before and after the
 * handler, and toMessage lays them out in a fixed order.
 */
package com.quamemex.baymax.controller.interceptor;

import com.quamemex.baymax.logger.XMsgBase;
import com.quamemex.baymax.util.RequestResponseUtil;

import java.util.Map;

/**
 * Controller入口处记录
 */
public class XMsgActionAccess extends XMsgBase {

	private String reponseStatus = "-";
	
	private String requestType = "-";
	
	private String requestURL = "-";
	
	/**
	 * This field has no default, and a null map is passed as is to RequestResponseUtil at render
	 * time.
	 */
	private Map<String, String[]> requestParamMap;
	
	private String requestRemoteAddress = "-";
	
	private String userId = "-";
	
	private String operatorId = "-";
	
	private String requestAgent = "-";
	
	private String requestRefer = "-";
	
	/**
	 * Tags the record with log name "access", which the plain constructor does not do.
	 */
	public static XMsgActionAccess build(){
		XMsgActionAccess msg = new XMsgActionAccess();
		msg.setLogName("access");
		return msg;
	}
	
	public XMsgActionAccess(){
	}
	
	/**
	 * Each field is wrapped in parentheses and followed by two spaces, in the order class, method,
	 * time, status, URL, address, parameters, HTTP method, referer, agent, user, operator. An
	 * unset user, for example, prints "(-)  ". isDebugEnabled is only forwarded to
	 * RequestResponseUtil for the parameter group.
	 */
	@Override
	public String toMessage(boolean isDebugEnabled){
		
		StringBuilder sb = new StringBuilder();
		sb.append("(").append(getExcuteClass()).append(")").append("  ");
		sb.append("(").append(getExcuteMethod()).append(")").append("  ");
		sb.append("(").append(getReponseTimeMillis()).append(")").append("  ");
		sb.append("(").append(getReponseStatus()).append(")").append("  ");
		sb.append("(").append(getRequestURL()).append(")").append("  ");
		sb.append("(").append(getRequestRemoteAddress()).append(")").append("  ");
		sb.append("(").append(RequestResponseUtil.getRequestParameters(getRequestParamMap(),isDebugEnabled)).append(")").append("  ");
		sb.append("(").append(getRequestType()).append(")").append("  ");
		sb.append("(").append(getRequestRefer()).append(")").append("  ");
		sb.append("(").append(getRequestAgent()).append(")").append("  ");
		sb.append("(").append(getUserId()).append(")").append("  ");
		sb.append("(").append(getOperatorId()).append(")").append("  ");
		
		// Extra objects, such as the response body the interceptor attaches, form one last group
		// joined by " # ". {a, b} gives "(a # b)" and {a} gives "(a)". A null or empty array adds
		// nothing.
		if(getMoreMsg() != null && getMoreMsg().length > 0){
			sb.append("(");
			for(int i=0; i<getMoreMsg().length; i++){
				 sb.append(getMoreMsg()[i].toString());
				 if(i!=getMoreMsg().length - 1){
					 sb.append(" # ");
				 }
			}
			sb.append(")");
		}

		return sb.toString();
	}
	
	public String getReponseStatus() {
		return reponseStatus;
	}

	public String getRequestType() {
		return requestType;
	}

	public String getRequestURL() {
		return requestURL;
	}

	public String getRequestRemoteAddress() {
		return requestRemoteAddress;
	}

	public void setReponseStatus(String reponseStatus) {
		this.reponseStatus = reponseStatus;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

	public void setRequestRemoteAddress(String requestRemoteAddress) {
		this.requestRemoteAddress = requestRemoteAddress;
	}

	public String getUserId() {
		return userId;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	public String getRequestAgent() {
		return requestAgent;
	}

	public String getRequestRefer() {
		return requestRefer;
	}

	public void setRequestAgent(String requestAgent) {
		this.requestAgent = requestAgent;
	}

	public void setRequestRefer(String requestRefer) {
		this.requestRefer = requestRefer;
	}

	public Map<String, String[]> getRequestParamMap() {
		return requestParamMap;
	}

	public void setRequestParamMap(Map<String, String[]> requestParamMap) {
		this.requestParamMap = requestParamMap;
	}

}
