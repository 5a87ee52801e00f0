/*
 * JAX-RS mapper that turns any uncaught Exception into a response and logs it. It reads the
 * XMsgRestful record stored on the request under RestBaseLogParser.__LOG_XMSG. BayMax exceptions
 * complete and log that record, while other exceptions log an XMsgError copied from it.
 */
package com.quamemex.baymax.rest;

import com.quamemex.baymax.exception.BayMaxBaseException;
import com.quamemex.baymax.exception.ExceptionThrowUtil;
import com.quamemex.baymax.exception.NoRowAffectException;
import com.quamemex.baymax.logger.XMsgError;
import com.quamemex.baymax.logger.XMsgRestful;
import com.quamemex.baymax.logger.Xlogger;
import com.quamemex.baymax.rest.interceptor.RestBaseLogParser;
import com.quamemex.baymax.support.ConfigProperties;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.Level;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;

@Provider
public class RestExceptionHandler implements ExceptionMapper<Exception> {
	@Context
	private HttpRequest request;
	@Context
	private HttpResponse response;

	@Override
	public Response toResponse(Exception e) {
		if (e instanceof BayMaxBaseException) {
			BayMaxBaseException be = (BayMaxBaseException) e;
			// This record is null when none was attached to the request, and logging is then
			// skipped.
			XMsgRestful restfulMsg = (XMsgRestful) request.getAttribute(RestBaseLogParser.__LOG_XMSG);
			if (restfulMsg != null) {
				restfulMsg.setEndTime(System.currentTimeMillis());
				restfulMsg.setLogLevel(Level.ERROR);
				restfulMsg.setReponseStatus(String.valueOf(response.getStatus()));
				restfulMsg.setReponseReturnCode(String.valueOf(be.getRetCode()));
				restfulMsg.setReponseReturnMsg(be.getMessage());
				Xlogger.log(restfulMsg);
			}
			// The client receives the exception's own return code and message.
			return ExceptionThrowUtil.obtainException(null, be.getRetCode(), be.getMessage()).toResponse();
		} else {
			try {
				XMsgError msg = XMsgError.build();
				msg.setAppName(ConfigProperties.getProperty("productName"));
				msg.setException(e);
				XMsgRestful restfulMsg = (XMsgRestful) request.getAttribute(RestBaseLogParser.__LOG_XMSG);
				if (restfulMsg != null) {
					msg.setExcuteClass(restfulMsg.getExcuteClass());
					msg.setExcuteMethod(restfulMsg.getExcuteMethod());
					msg.setRequestParamMap(restfulMsg.getRequestParamMap());
					msg.setRequestRemoteAddress(restfulMsg.getRequestRemoteAddress());
					msg.setRequestURL(restfulMsg.getRequestURL());
				}
				// NoRowAffectException goes through Xlogger.log, and every other exception goes
				// through Xlogger.error.
				if (e instanceof NoRowAffectException) {
					Xlogger.log(msg);
				} else {
					Xlogger.error(msg);
				}
			} catch (Exception e1) {

			}
			// Any failure while logging is swallowed, so the response is still built. Every
			// non-BayMax exception returns the fixed code 50000 without its message.
			int erroCode = 50000;
			return ExceptionThrowUtil.obtainException(null, erroCode).toResponse();
		}
	}
}
