/*
 * Writes one access log entry per controller call, built in two phases around the handler.
 * preHandle gathers request details into an XMsgActionAccess and stores it in the request
 * attribute __LOG_XMSG. postHandle reads it back, adds end time, level, status and any object
 * stored under __ARG_NAME, then passes it to Xlogger.log. Subclasses supply the user and operator
 * ids, and a failure in either phase is swallowed.
 */
package com.quamemex.baymax.controller.interceptor;

import com.quamemex.baymax.logger.NoAccessLog;
import com.quamemex.baymax.logger.Xlogger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Controller入口处记录
 */
public abstract class ControllerLogInterceptor extends HandlerInterceptorAdapter {

	/** 执行过慢（秒） */
	public static final double slowExecuteTime = 1.1;
	/** 日志对象名称 */
	public static final String __LOG_XMSG = "__LOG_XMSG";
	/** ResponseBody对象自动获取 */
	public static final String __ARG_NAME = "__RESPONSEBODY_RESULT";
	
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		try {
			HandlerMethod handlerMethod = (HandlerMethod)handler;
			
			// Methods marked NoAccessLog never get the request attribute, so postHandle finds null
			// and logs nothing for them.
			NoAccessLog noAccessLog = handlerMethod.getMethodAnnotation(NoAccessLog.class);
			if(noAccessLog!=null){
				return true;
			}
			
			XMsgActionAccess msg = XMsgActionAccess.build();
			msg.setExcuteClass(handlerMethod.getBeanType().getName());
			msg.setExcuteMethod(handlerMethod.getMethod().getName());
			msg.setRequestParamMap(request.getParameterMap());
			String ip = request.getHeader("X-Real-IP");
	        if(StringUtils.isBlank(ip)){
	        	ip = request.getHeader("X-Forwarded-For");
	        }
	        if(StringUtils.isBlank(ip)){
	        	ip = request.getRemoteAddr();
	        }
	        msg.setRequestRemoteAddress(ip);
			msg.setRequestURL(request.getRequestURI());
			msg.setRequestType(request.getMethod());
			msg.setStartTime(System.currentTimeMillis());
			
			// A blank id from the subclass leaves the "-" default, so that log column is never
			// empty.
			String userId = getUserId(request, response);
			if(StringUtils.isNotBlank(userId)){
				msg.setUserId(userId);
			}
			
			String operatorId = getOperatorId(request, response);
			if(StringUtils.isNotBlank(operatorId)){
				msg.setOperatorId(operatorId);
			}
			
			// Absent headers leave the "-" default in place.
			if(request.getHeader("Referer") != null){
				msg.setRequestRefer(request.getHeader("Referer"));
			}
			if(request.getHeader("User-Agent") != null){
				msg.setRequestAgent(request.getHeader("User-Agent"));
			}
			
			request.setAttribute(__LOG_XMSG, msg);
		} catch (Exception e) {
		}
		// The result is true even when building the message failed, so this interceptor never
		// stops the handler chain.
		return true;
	}
	
	protected abstract String getUserId(HttpServletRequest request, HttpServletResponse response);
	
	protected abstract String getOperatorId(HttpServletRequest request, HttpServletResponse response);
	
	/**
	 * Spring calls postHandle only after the handler returns normally, so a call that throws gets
	 * no access entry from this class.
	 */
	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,ModelAndView modelAndView) throws Exception {
		try {
			XMsgActionAccess msg = (XMsgActionAccess)request.getAttribute(__LOG_XMSG);
			if(msg!=null){
				msg.setEndTime(System.currentTimeMillis());
				// Entries whose getReponseTimeMillis() exceeds slowExecuteTime are logged at WARN,
				// and the rest at INFO.
				msg.setLogLevel(msg.getReponseTimeMillis() > slowExecuteTime ? Level.WARN : Level.INFO);
				msg.setReponseStatus(String.valueOf(response.getStatus()));
				
				Object responsebodyContent = request.getAttribute(__ARG_NAME);
				if(responsebodyContent!=null){
					msg.setMoreMsg(new Object[]{responsebodyContent});
				}
				
				Xlogger.log(msg);
			}
		} catch (Exception e) {
		}
	}
	
}
