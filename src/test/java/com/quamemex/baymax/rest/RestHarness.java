package com.quamemex.baymax.rest;

import com.quamemex.baymax.exception.ExceptionThrowUtil;
import com.quamemex.baymax.exception.NoRowAffectException;
import com.quamemex.baymax.logger.NoAccessLog;
import com.quamemex.baymax.rest.interceptor.RestBaseLogInterceptor;
import com.quamemex.baymax.rest.response.DataResponse;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Test set-up: RESTEasy's in-process dispatcher with RestBaseLogInterceptor, RestExceptionHandler
 * and a resource whose methods answer, stay quiet, run slowly or throw.
 */
public class RestHarness {

	@Path("/r")
	@Produces("text/plain")
	public static class Res {
		@GET @Path("list")
		public DataResponse list() {
			// Two data items; the access line is expected to end with their count.
			return DataResponse.build_2().setRetcode(0).setData(Arrays.asList("a", "b"));
		}

		@GET @Path("quiet") @NoAccessLog
		public DataResponse quiet() {
			return DataResponse.build_2();
		}

		@GET @Path("slow")
		public DataResponse slow() throws InterruptedException {
			// Sleeps long enough that the access line is expected at WARN.
			Thread.sleep(1200);
			return DataResponse.emptyParamter();
		}

		@GET @Path("biz")
		public String biz() {
			// A business exception with code 10100 and no message given.
			throw ExceptionThrowUtil.obtainException(null, 10100);
		}

		@GET @Path("boom")
		public String boom() {
			throw new IllegalStateException("boom");
		}

		@GET @Path("norow")
		public String norow() {
			throw new NoRowAffectException();
		}
	}

	/**
	 * One dispatcher is shared by all tests; registration happens once when the class loads.
	 */
	private static final Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();

	static {
		dispatcher.getProviderFactory().registerProvider(RestBaseLogInterceptor.class);
		dispatcher.getProviderFactory().registerProvider(RestExceptionHandler.class);
		dispatcher.getRegistry().addSingletonResource(new Res());
	}

	/** GET uri?q=1 from 10.0.0.7. */
	public static MockHttpResponse get(String uri) throws Exception {
		MockHttpServletRequest servlet = new MockHttpServletRequest("GET", uri);
		servlet.setRemoteAddr("10.0.0.7");
		servlet.addParameter("q", "1");
		// The servlet request is pushed before invoking, as the dispatcher request carries no
		// address or servlet parameters.
		ResteasyProviderFactory.pushContext(HttpServletRequest.class, servlet);
		MockHttpResponse response = new MockHttpResponse();
		// q=1 is added to the URI as well, so it also reaches the resource through the dispatcher
		// request.
		dispatcher.invoke(MockHttpRequest.get(uri + "?q=1"), response);
		return response;
	}
}
