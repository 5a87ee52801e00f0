/*
 * Builds access-log messages for REST calls in two steps that share state through a request
 * attribute. preLogProcess records class, method, path, parameters, client address and start time
 * in an XMsgRestful stored under __LOG_XMSG. postLogProcess takes that message back, adds end
 * time, status, log level and fields read from the response body, and logs it. A request with no
 * stored message, because of NoAccessLog or an earlier failure, is not logged afterwards. Failures
 * in either step are logged as XMsgError instead of being thrown.
 */
package com.quamemex.baymax.rest.interceptor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quamemex.baymax.logger.NoAccessLog;
import com.quamemex.baymax.logger.XMsgError;
import com.quamemex.baymax.logger.XMsgRestful;
import com.quamemex.baymax.logger.Xlogger;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.jboss.resteasy.core.ResourceMethod;
import org.jboss.resteasy.core.ServerResponse;
import org.jboss.resteasy.spi.HttpRequest;

/**
 * 该类主要是对 rest 接口的日志进行分析处理
 */
public class RestBaseLogParser {

	/**
	 * 定义 rest 接口调用为慢调用的阀值
	 */
	public static final double slowExecuteTime = 1.1;

	/**
	 * 定义 rest 拦截器保存日志上下文的 key
	 */
	public static final String __LOG_XMSG = "__LOG_XMSG";

    /**
     * 定义需要记录的 rest 请求方式
     */
    protected Map<String, String> requestTypeMap;

    public RestBaseLogParser() {}

    public RestBaseLogParser(Map<String, String> requestTypeMap) {
        this.requestTypeMap = requestTypeMap;
    }

	/**
	 * 对请求之前日志的处理
	 *
	 * @param request
	 * @param servletRequest
	 * @param method
	 */
	public void preLogProcess(HttpRequest request, HttpServletRequest servletRequest, ResourceMethod method) {
        try {
			/* 设置 rest 不需要记录访问日志的注解 NoAccessLog */
            NoAccessLog noAccessLog = method.getMethod().getAnnotation(NoAccessLog.class);
            // Returning before the attribute is set is what makes postLogProcess skip methods
            // marked NoAccessLog.
            if(noAccessLog != null) {
                return;
            }
            XMsgRestful msg = XMsgRestful.build(requestTypeMap);
            msg.setExcuteClass(method.getResourceClass().getName()).setExcuteMethod(method.getMethod().getName())
                                .setRequestURL( request.getPreprocessedPath() ).setStartTime(System.currentTimeMillis())
                                .setRequestParamMap(servletRequest.getParameterMap()).setRequestRemoteAddress(servletRequest.getRemoteAddr());
            // Storing the message is the last step, so if anything above throws, no attribute is
            // set and the after-call step logs nothing for this request.
            request.setAttribute(__LOG_XMSG, msg);
        } catch (Exception e) {
            // The error entry carries the same request details as the normal message, so the
            // failed call can still be traced.
            XMsgError msg = XMsgError.buildSimple(method.getResourceClass().getName(),
                    method.getMethod().getName(), e);
				msg.setRequestURL(request.getPreprocessedPath());
				msg.setRequestParamMap(servletRequest.getParameterMap());
				msg.setRequestRemoteAddress(servletRequest.getRemoteAddr());

				Xlogger.error(msg);
			}
		}

	/**
	 * 对请求之后日志的处理
	 *
	 * @param request
	 * @param response
	 */
	public void postLogProcess(HttpRequest request, ServerResponse response) {
        try {
			Object obj = request.getAttribute(__LOG_XMSG);
			if(obj != null) {
				XMsgRestful msg = (XMsgRestful) obj;
                msg.setEndTime(System.currentTimeMillis());
				double executeTime = msg.getReponseTimeMillis();
                /* 如此慢调用则打印为 [WARN] 日志，否则打印为 [INFO] 日志 */
				msg.setLogLevel(executeTime > slowExecuteTime ? Level.WARN : Level.INFO);
                msg.setReponseStatus(String.valueOf(response.getStatus()));
                getCustomResponseData(response, msg);

				Xlogger.log(msg);
			}
        } catch (Exception e) {
			// Class and method names come from the response here, since the servlet request is not
			// passed to this step.
			XMsgError msg = XMsgError.buildSimple( response.getResourceClass().getName(),
                    response.getResourceMethod().getName(), e);
			msg.setRequestURL( request.getPreprocessedPath() );
			Xlogger.error(msg);
		}
	}

	/**
	 * 提取返回信息的 retcode 值, 并将返回结果为 Array 类型的记录其数量
	 * 如果需要解析返回信息，需要定制该方法
	 *
	 * @param response
	 * @param msg
	 */
    protected void getCustomResponseData(ServerResponse response, XMsgRestful msg) {
        try {
			// A null entity, or text that fastjson cannot parse as an object, throws and lands in
			// the catch, which marks the return code as "-".
			JSONObject jsonObj = JSONObject.parseObject(response.getEntity().toString());
            msg.setReponseReturnCode(jsonObj.getString("retcode"));
            msg.setReponseReturnMsg(jsonObj.getString("msg"));
            // A blank or missing retcode stops here and leaves reponseParams unset.
            if( StringUtils.isNotBlank(msg.getReponseReturnCode()) ) {
                // Success is the string "0", and getString turns a numeric 0 into "0". For
                // example, data [a,b,c] records "3", a single object records "1", and a null or
                // plain value records nothing.
                if( msg.getReponseReturnCode().equals(String.valueOf(0)) ) {
                    Object dataObject = jsonObj.get("data");
                    if(dataObject instanceof JSONArray) {
                        JSONArray array = (JSONArray) dataObject;
                        msg.setReponseParams(String.valueOf(array.size()));
                    } else if(dataObject instanceof JSONObject) {
                        msg.setReponseParams("1");
                    }
                } else {
                    // Any other code stores the full body text instead of a count.
                    msg.setReponseParams(response.getEntity().toString());
                }
            }
        } catch (Exception e) {
            if(msg != null) {
                msg.setReponseReturnCode("-");
            }
        }
        }

}
