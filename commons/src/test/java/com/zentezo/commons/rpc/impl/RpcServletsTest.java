/*
 * Drives the HTTP JSON-RPC servlet and the SOAP servlet through Spring mock requests against one
 * RpcControllerImpl holding CalcBean, registered afresh before each test. The shared calls list
 * records bean and filter activity so tests can check the order of calls. The tests cover the
 * result and error envelopes, method aliases, 404 for unknown paths, the default-controller
 * switch, and filter chaining and short-circuit. They also cover the context registry, removing a
 * bean, and SOAP dispatch by the func query parameter with its fault reply.
 */
package com.zentezo.commons.rpc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentezo.commons.AspireRuntimeException;
import com.zentezo.commons.Errors;
import com.zentezo.commons.rpc.ControllerContexts;
import com.zentezo.commons.rpc.RpcBean;
import com.zentezo.commons.rpc.RpcContext;
import com.zentezo.commons.rpc.RpcContexts;
import com.zentezo.commons.rpc.RpcFilter;
import com.zentezo.commons.rpc.RpcMethod;
import com.zentezo.commons.util.JsonUtil;
import com.zentezo.commons.util.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class RpcServletsTest {
	/**
	 * Static because the static CalcBean and the filters made by the static filter method append
	 * to it; register clears it so no test sees another test's entries.
	 */
	private static final List<String> calls = new ArrayList<String>();
	private RpcControllerImpl controller;

	@RpcBean
	public static class CalcBean {
		private static long arg(String name) {
			// Going through String.valueOf accepts both string request parameters and numbers
			// parsed from jsonStr; a missing name becomes "null" and throws NumberFormatException.
			return Long.parseLong(String.valueOf(RpcContexts.getContext().params().get(name)));
		}

		@RpcMethod("/t/add")
		public void add() {
			calls.add("add");
			RpcContexts.getContext().setResult(arg("a") + arg("b"));
		}

		@RpcMethod({ "/t/map", "/t/alias" })
		public void map() {
			RpcContexts.getContext().setResult(Collections.singletonMap("sum", arg("a") + arg("b")));
		}

		@RpcMethod("/t/boom")
		public void boom() {
			// The code E100 and the text "boom" given here are what the error envelope later shows
			// as errorMessage and errorCause.
			throw Errors.clone(Errors.E100, "boom");
		}

		@RpcMethod("AddRequest")
		public void soapAdd() {
			Map<String, String> response = Collections.singletonMap("Sum", String.valueOf(arg("A") + arg("B")));
			// The SOAP servlet takes its reply XML from the _umcResult entry; getSOAPXml wraps the
			// Sum map in an AddResponse element.
			RpcContexts.getContext().setResult(Collections.singletonMap("_umcResult", XmlUtil.getSOAPXml("AddResponse", response, false)));
		}
	}

	/** Records its calls; refuses precall when named "no", throws from it when named "boom". */
	private static RpcFilter filter(final String name) {
		return new RpcFilter() {
			@Override
			public boolean precall(RpcContext context) {
				calls.add("pre-" + name);
				if ("boom".equals(name)) {
					throw new IllegalStateException("precall failed");
				}
				// Returning false stops the chain: the test expects later filters, the method and
				// every postcall to be skipped.
				return !"no".equals(name);
			}

			@Override
			public void postcall(RpcContext context) {
				calls.add("post-" + name);
			}
		};
	}

	@Before
	public void register() {
		// The controller registry is static, so it is emptied before each test; the controller
		// gets no setContext, and the registry test finds it under "/".
		ControllerContexts.getControllerMap().clear();
		calls.clear();
		controller = new RpcControllerImpl();
		controller.setActionsBean(new CalcBean());
		new ControllerContexts().addController(controller);
	}

	private static MockHttpServletResponse serve(HttpServlet servlet, MockHttpServletRequest req, String... init) throws Exception {
		MockServletContext context = new MockServletContext();
		context.setContextPath("/app");
		MockServletConfig config = new MockServletConfig(context);
		// init is read as name/value pairs, so an odd count would throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < init.length; i += 2) {
			config.addInitParameter(init[i], init[i + 1]);
		}
		servlet.init(config);
		MockHttpServletResponse res = new MockHttpServletResponse();
		servlet.service(req, res);
		return res;
	}

	private static MockHttpServletResponse rpc(String path, String... params) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", path);
		// The servlet path is the whole path, and enableRootContext is set; the tests rely on both
		// to reach the controller registered at "/".
		req.setServletPath(path);
		for (int i = 0; i < params.length; i += 2) {
			req.addParameter(params[i], params[i + 1]);
		}
		return serve(new HttpRpcServiceImpl(), req, "enableRootContext", "true");
	}

	@Test
	public void httpRpcCallsTheMethod() throws Exception {
		assertEquals("{\"id\":\"7\",\"result\":5,\"data\":null,\"error\":null,\"jsonrpc\":\"2.0\"}",
				rpc("/t/add.rpc", "a", "2", "b", "3", "id", "7").getContentAsString());
		assertEquals("{\"sum\":9}", rpc("/t/alias.rpc", "jsonStr", "{\"a\":4,\"b\":5}").getContentAsString());
		// An id holding +, = and % must come back unchanged in the envelope.
		assertTrue(rpc("/t/add.rpc", "a", "2", "b", "3", "id", "1+1=2%").getContentAsString().contains("\"id\":\"1+1=2%\""));
		assertEquals(404, rpc("/t/none.rpc").getStatus());
		// A thrown error still yields a JSON body: requestId echoes the request parameter,
		// errorMessage carries the code and errorCause the text given to Errors.clone.
		Map<?, ?> error = JsonUtil.toBean(rpc("/t/boom.rpc", "requestId", "r-1").getContentAsString(), Map.class);
		assertEquals("r-1", error.get("requestId"));
		assertEquals("E100", error.get("errorMessage"));
		assertEquals("boom", ((Map<?, ?>) error.get("error")).get("errorCause"));
	}

	@Test
	public void defaultControllerServesAnUnregisteredContextUnlessDisabled() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/app/t/add.rpc");
		// Unlike rpc, the URI carries /app and enableRootContext is left unset; the outcome then
		// turns only on disableDefaultController: 404 when true, result 2 otherwise.
		req.setServletPath("/t/add.rpc");
		req.addParameter("a", "1");
		req.addParameter("b", "1");
		assertEquals(404, serve(new HttpRpcServiceImpl(), req, "disableDefaultController", "true").getStatus());
		assertTrue(serve(new HttpRpcServiceImpl(), req).getContentAsString().contains("\"result\":2"));
	}

	@Test
	public void filtersWrapTheCallAndCanSkipIt() throws Exception {
		LinkRpcFilter link = new LinkRpcFilter();
		link.setFilters(Arrays.asList(filter("1"), filter("2")));
		controller.setRpcFilter(link);
		rpc("/t/add.rpc", "a", "1", "b", "1");
		// Precalls run in list order and postcalls in reverse, nesting around the method.
		assertEquals(Arrays.asList("pre-1", "pre-2", "add", "post-2", "post-1"), calls);
		calls.clear();
		link.setFilters(Arrays.asList(filter("1"), filter("no"), filter("3")));
		assertTrue(rpc("/t/add.rpc", "a", "1", "b", "1").getContentAsString().contains("\"result\":null"));
		// pre-3, add and post-1 are absent: a false precall also skips the postcalls of filters
		// that already passed, and the result stays null.
		assertEquals(Arrays.asList("pre-1", "pre-no"), calls);
		link.setFilters(Arrays.asList(filter("boom")));
		Map<?, ?> error = JsonUtil.toBean(rpc("/t/add.rpc", "a", "1", "b", "1").getContentAsString(), Map.class);
		// An exception from precall becomes the errorCause text in the @Type{ message:...} form.
		assertEquals("@IllegalStateException{ message:precall failed}", ((Map<?, ?>) error.get("error")).get("errorCause"));
	}

	@Test
	public void registryTakesOnlyContextsStartingWithSlash() {
		ControllerContexts contexts = new ControllerContexts();
		assertEquals("/n", contexts.newController("/n").getContext());
		assertSame(controller, contexts.getController("/"));
		assertSame(controller, contexts.removeController("/"));
		assertNull(contexts.getController("/"));
		// Contexts must be non-null and start with '/'; both null and "n" throw
		// IllegalArgumentException.
		for (String illegal : new String[] { null, "n" }) {
			try {
				contexts.newController(illegal);
				fail("context " + illegal + " accepted");
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void removeActionsDropsTheBeansMethods() throws Exception {
		// Removing by class drops every path the bean declared, so /t/add then answers 404.
		controller.removeActions(CalcBean.class);
		assertEquals(404, rpc("/t/add.rpc", "a", "1", "b", "1").getStatus());
	}

	private static MockHttpServletResponse soap(String query, String a) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/soap");
		req.setServletPath("/soap");
		req.setQueryString(query);
		req.setContentType("text/xml");
		// MSGID, A and B are child elements of the body's AddRequest element; the servlet hands
		// them to the method as string params.
		req.setContent(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:AddRequest xmlns:u=\"urn:t\">"
				+ "<MSGID>m-1</MSGID><A>" + a + "</A><B>3</B></u:AddRequest></s:Body></s:Envelope>").getBytes("UTF-8"));
		return serve(new HttpUmcSoapRpcServiceImpl(), req, "enableRootContext", "true");
	}

	@Test
	public void soapCallsTheMethodNamedByFunc() throws Exception {
		String ok = soap("func=AddRequest", "2").getContentAsString();
		assertTrue(ok, ok.contains("<soapenv:Body><AddResponse><Sum>5</Sum></AddResponse></soapenv:Body>"));
		String failed = soap("func=AddRequest", "x").getContentAsString();
		assertTrue(failed, failed.startsWith("<?xml"));
		// With A = "x" the parse fails, yet the fault still comes as XML: an AddResponse with
		// ResultCode 99, InResponseTo taken from MSGID and an empty SystemTime.
		assertTrue(failed, failed.contains("<AddResponse>") && failed.contains("<ResultCode>99</ResultCode>")
				&& failed.contains("<InResponseTo>m-1</InResponseTo>") && failed.contains("<SystemTime></SystemTime>"));
		try {
			soap("fn=AddRequest", "2");
			fail("query without func accepted");
		} catch (AspireRuntimeException expected) {
			assertEquals("E100", expected.getErrorCode());
		}
	}
}
