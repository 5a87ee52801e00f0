/*
 * Hooks each RESTEasy server request into access logging by handing it to a RestBaseLogParser
 * before and after the resource method runs. preProcess stores a log message on the request, and
 * postProcess reads it back through the injected request.
 */
package com.quamemex.baymax.rest.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.annotations.interception.ServerInterceptor;
import org.jboss.resteasy.core.ResourceMethod;
import org.jboss.resteasy.core.ServerResponse;
import org.jboss.resteasy.spi.Failure;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.interception.PostProcessInterceptor;
import org.jboss.resteasy.spi.interception.PreProcessInterceptor;

@Provider
@ServerInterceptor
public class RestBaseLogInterceptor implements PreProcessInterceptor, PostProcessInterceptor {

    @Context
    HttpServletRequest servletRequest;

    @Context
    private HttpRequest request;

    /**
     * Built with the no-argument constructor, so requestTypeMap stays null here.
     */
    private RestBaseLogParser logParser = new RestBaseLogParser();

    @Override
    public ServerResponse preProcess(HttpRequest request, ResourceMethod method) throws Failure, WebApplicationException {
        logParser.preLogProcess(request, servletRequest, method);
        // Returning null lets RESTEasy go on to the resource method; a non-null response would end
        // the request here.
        return null;
    }

    @Override
    public void postProcess(ServerResponse response) {
        logParser.postLogProcess(request, response);
    }

}
