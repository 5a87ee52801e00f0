/*
 * Logs each exception thrown by a controller handler and then leaves it unresolved. An XMsgError
 * gets the product name, handler class and method, parameters, client address, URI and the
 * exception. NoRowAffectException goes to Xlogger.log and any other exception goes to
 * Xlogger.error.
 */
package com.quamemex.baymax.controller.interceptor;

import com.quamemex.baymax.exception.NoRowAffectException;
import com.quamemex.baymax.logger.XMsgError;
import com.quamemex.baymax.logger.Xlogger;
import com.quamemex.baymax.support.ConfigProperties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;

/**
 * 项目异常日志记录
 */
public class ControllerExceptionResolver extends SimpleMappingExceptionResolver {
	
	@Override
	protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		try {
			// A handler that is not a HandlerMethod fails here, and the empty catch swallows the
			// error, so nothing is logged for it.
			HandlerMethod handlerMethod = (HandlerMethod)handler;
			
			XMsgError msg = XMsgError.build();
			
			msg.setAppName(ConfigProperties.getProperty("productName"));
			msg.setExcuteClass(handlerMethod.getBeanType().getName());
			msg.setExcuteMethod(handlerMethod.getMethod().getName());
			msg.setRequestParamMap(request.getParameterMap());
			// The client address comes from X-Real-IP, then from the whole X-Forwarded-For value,
			// then from the socket peer address.
			String ip = request.getHeader("X-Real-IP");
	        if(StringUtils.isBlank(ip)){
	        	ip = request.getHeader("X-Forwarded-For");
	        }
	        if(StringUtils.isBlank(ip)){
	        	ip = request.getRemoteAddr();
	        }
			msg.setRequestRemoteAddress(ip);
			msg.setRequestURL(request.getRequestURI());
			
			msg.setException(ex);
			
			if(ex instanceof NoRowAffectException){
				Xlogger.log(msg);	
			}else{
				Xlogger.error(msg);
			}
		} catch (Exception e) {
		}
		
		// Returning null tells Spring this resolver produced no view, so later resolvers or
		// default error handling still deal with the exception.
		return null;
	}

}
