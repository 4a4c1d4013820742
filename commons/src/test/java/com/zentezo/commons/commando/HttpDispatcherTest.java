/*
 * Exercises HttpDispatcher end to end with Spring's mock servlet objects. Actions enter the static
 * registry of AbstractAction when setPath is called, or when they are constructed with an
 * ActionPath annotation or an overridden getPath. That registry is shared by all tests, whereas
 * serve() builds a fresh dispatcher with that test's init parameters for every request. The tests
 * cover form, JSON and XML input, forced types, error statuses, exception handling, forwarding,
 * preprocessors, dispatch by parameter, monitoring and EncodeFilter.
 */
package com.zentezo.commons.commando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentezo.commons.Errors;
import com.zentezo.commons.commando.filter.EncodeFilter;
import com.zentezo.commons.commando.impl.DefaultPreprocessor;
import com.zentezo.commons.commando.impl.FromHostPreprocessor;
import com.zentezo.commons.commando.impl.JsonStrParameterPreprocessor;
import com.zentezo.commons.commando.impl.ParameterDispatcherAction;
import com.zentezo.commons.util.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class HttpDispatcherTest {
	/**
	 * A static list of "path:success" entries filled by the monitor callback; the monitor test
	 * clears it first.
	 */
	private static final List<String> monitored = new ArrayList<String>();

	/** Answers its params, or throws when asked to. */
	public static class EchoAction extends AbstractAction<Object> {
		@Override
		public Object execute(Map<String, Object> params) {
			if (params.containsKey("fail")) {
				throw new IllegalStateException("asked to fail");
			}
			return params;
		}
	}

	@ActionPath("/api/annotated")
	public static class AnnotatedAction extends EchoAction {
	}

	private static EchoAction action(String path) {
		EchoAction a = new EchoAction();
		a.setPath(path);
		return a;
	}

	@BeforeClass
	public static void register() {
		// With the root name "echo", XML answers from /api/echo are wrapped in <echo>.
		action("/api/echo").setRootName("echo");
		action("/api/monitored").setMonitorProcessor((path, elapsed, success) -> monitored.add(path + ":" + success));
		// A handler that returns null makes the dispatcher answer 417, as
		// failuresGoThroughTheExceptionHandler checks.
		action("/api/silent").setExceptionHandler((type, params, error) -> null);
		action("/api/forward").setForward("/WEB-INF/echo.jsp");
		DefaultPreprocessor pre = new DefaultPreprocessor();
		// The two preprocessors run in the order given: one supplies fromHost, then one merges the
		// jsonStr parameter into the params.
		pre.setPreprocessors(Arrays.asList(new FromHostPreprocessor(), new JsonStrParameterPreprocessor()));
		action("/api/pre").setPreprocessor(pre);
		// A preprocessor that returns false refuses the request, which is answered with E113 in
		// the body.
		action("/api/refused").setPreprocessor((params, req, res) -> false);
		// setPath registers the new action, and the next line takes it back from the registry to
		// set the name of the parameter that carries the target path.
		new ParameterDispatcherAction().setPath("/api/dispatch");
		((ParameterDispatcherAction) AbstractAction.getActions().get("/api/dispatch")).setPathParam("to");
	}

	/**
	 * init holds alternating name/value pairs; a new dispatcher per call keeps init parameters
	 * from leaking from one request into the next.
	 */
	private static MockHttpServletResponse serve(MockHttpServletRequest req, String... init) throws Exception {
		MockServletConfig config = new MockServletConfig();
		for (int i = 0; i < init.length; i += 2) {
			config.addInitParameter(init[i], init[i + 1]);
		}
		HttpDispatcher dispatcher = new HttpDispatcher();
		dispatcher.init(config);
		MockHttpServletResponse res = new MockHttpServletResponse();
		dispatcher.service(req, res);
		return res;
	}

	private static MockHttpServletRequest request(String method, String pathInfo, String contentType, String body) {
		// The servlet path "/api" joined to pathInfo "/echo" gives the registered path
		// "/api/echo".
		MockHttpServletRequest req = new MockHttpServletRequest(method, "/api" + pathInfo);
		req.setServletPath("/api");
		req.setPathInfo(pathInfo);
		if (contentType != null) {
			req.setContentType(contentType);
		}
		if (body != null) {
			req.setContent(body.getBytes());
		}
		return req;
	}

	private static Map<?, ?> json(MockHttpServletResponse res) throws Exception {
		return JsonUtil.toBean(res.getContentAsString(), Map.class);
	}

	@Test
	public void formJsonAndXmlReachTheAction() throws Exception {
		MockHttpServletRequest get = request("GET", "/echo", null, null);
		get.addParameter("name", "Ann");
		get.addParameter("n", "1", "2");
		get.addParameter("q", "1+1=2%");
		// A single value stays a string, a repeated parameter becomes an array, and "1+1=2%"
		// arrives unchanged.
		assertEquals("{\"name\":\"Ann\",\"n\":[\"1\",\"2\"],\"q\":\"1+1=2%\"}", serve(get).getContentAsString());
		// A charset after the media type is accepted, and the JSON number comes back as a number.
		assertEquals("{\"a\":1}", serve(request("POST", "/echo", "application/json;charset=utf-8", "{\"a\":1}")).getContentAsString());
		// The request's root element name is ignored, its children become params, and the answer
		// uses the action's root name.
		assertEquals("<echo><a>1</a></echo>", serve(request("POST", "/echo", "text/xml", "<req><a>1</a></req>")).getContentAsString());
	}

	@Test
	public void pathsComeFromAnnotationOverrideOrProperty() throws Exception {
		// Both construction forms must register, the annotation and the overridden getPath alike.
		new AnnotatedAction();
		new EchoAction() {
			@Override
			public String getPath() {
				return "/api/overridden";
			}
		};
		for (String path : new String[] { "/annotated", "/overridden", "/echo" }) {
			assertEquals(200, serve(request("GET", path, null, null)).getStatus());
		}
		try {
			new AnnotatedAction();
			fail("a second action took /api/annotated");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void initParametersForceTheType() throws Exception {
		// force-parameter-type JSON parses the body even though no content type was sent.
		assertEquals("{\"a\":2}", serve(request("POST", "/echo", null, "{\"a\":2}"), "force-parameter-type", "JSON").getContentAsString());
		// With force-extension-type, the ".xml" extension outweighs the application/json header,
		// so the body is read and answered as XML; the extension is stripped to find /api/echo.
		assertEquals("<echo><a>3</a></echo>",
				serve(request("POST", "/echo.xml", "application/json", "<r><a>3</a></r>"), "force-extension-type", "true").getContentAsString());
		MockHttpServletRequest other = request("GET", "/echo.txt", "application/json", null);
		other.addParameter("a", "4");
		// A ".txt" extension with force-extension-type falls back to form parameters and answers
		// JSON.
		assertEquals("{\"a\":\"4\"}", serve(other, "force-extension-type", "true").getContentAsString());
	}

	@Test
	public void unknownPathAndUnusableTypeAreRefused() throws Exception {
		MockHttpServletResponse res = serve(request("GET", "/nowhere", null, null));
		// An unknown path gives status 404 with E110 in the error message, unlike dispatch by
		// parameter, which reports E110 in the body.
		assertEquals(404, res.getStatus());
		assertTrue(res.getErrorMessage().contains("E110"));
		// With force-extension-type, a path without an extension has no usable type, giving 406
		// and E108; an unknown forced type such as "yaml" also gives 406.
		res = serve(request("GET", "/echo", null, null), "force-extension-type", "true");
		assertEquals(406, res.getStatus());
		assertTrue(res.getErrorMessage().contains("E108"));
		assertEquals(406, serve(request("GET", "/echo", null, null), "force-parameter-type", "yaml").getStatus());
	}

	@Test
	public void failuresGoThroughTheExceptionHandler() throws Exception {
		MockHttpServletRequest req = request("GET", "/echo", null, null);
		req.addParameter("fail", "1");
		req.addParameter("requestId", "r-9");
		Map<?, ?> body = json(serve(req));
		// On failure the JSON body carries result "0", echoes the requestId parameter and nests
		// the error's fields under "error".
		assertEquals("0", body.get("result"));
		assertEquals("r-9", body.get("requestId"));
		assertEquals("E999", ((Map<?, ?>) body.get("error")).get("errorCode"));
		req.setPathInfo("/silent");
		assertEquals(417, serve(req).getStatus());
		MockHttpServletRequest xml = request("POST", "/echo", "text/xml", "<r><fail>1</fail></r>");
		// Although /api/echo's root name is "echo", its XML error answer is expected under <root>.
		assertTrue(serve(xml).getContentAsString().startsWith("<root><result>0</result>"));
	}

	@Test
	public void forwardPutsTheResultInTheRequest() throws Exception {
		MockHttpServletRequest req = request("GET", "/forward", null, null);
		req.addParameter("a", "5");
		MockHttpServletResponse res = serve(req);
		assertEquals("/WEB-INF/echo.jsp", res.getForwardedUrl());
		// Forwarding puts the result into the request attribute "body" instead of writing it to
		// the response.
		assertEquals("5", ((Map<?, ?>) req.getAttribute("body")).get("a"));
	}

	@Test
	public void preprocessorsAddFromHostMergeJsonStrOrRefuse() throws Exception {
		MockHttpServletRequest req = request("POST", "/pre", null, null);
		req.addHeader("x-139-client-IP", "203.0.113.5");
		req.addParameter("jsonStr", "{\"b\":6}");
		Map<?, ?> body = json(serve(req));
		// The header value wins as fromHost; jsonStr is parsed, so b arrives as the number 6.
		assertEquals("203.0.113.5", body.get("fromHost"));
		assertEquals(6, body.get("b"));
		req = request("GET", "/pre", null, null);
		req.setRemoteAddr("198.51.100.1");
		// Without the header, the remote address becomes fromHost.
		assertEquals("198.51.100.1", json(serve(req)).get("fromHost"));
		assertEquals("E113", ((Map<?, ?>) json(serve(request("GET", "/refused", null, null))).get("error")).get("errorCode"));
	}

	@Test
	public void parameterDispatcherActionCallsTheNamedAction() throws Exception {
		MockHttpServletRequest req = request("GET", "/dispatch", null, null);
		req.addParameter("to", "/api/echo");
		// The "to" parameter holds the full action path; echo's answer shows that the original
		// params, "to" included, were passed on.
		assertEquals("/api/echo", json(serve(req)).get("to"));
		req.setParameter("to", "/api/none");
		// An unregistered target is reported as E110 inside the JSON body.
		assertEquals("E110", ((Map<?, ?>) json(serve(req)).get("error")).get("errorCode"));
	}

	@Test
	public void monitorIsToldPathAndSuccess() throws Exception {
		monitored.clear();
		serve(request("GET", "/monitored", null, null));
		MockHttpServletRequest failing = request("GET", "/monitored", null, null);
		failing.addParameter("fail", "1");
		serve(failing);
		// Success is 1 for the plain call and 0 for the one that threw, in call order.
		assertEquals(Arrays.asList("/api/monitored:1", "/api/monitored:0"), monitored);
	}

	@Test
	public void encodeFilterSetsTheEncoding() throws Exception {
		EncodeFilter filter = new EncodeFilter();
		MockFilterConfig config = new MockFilterConfig();
		filter.init(config);
		MockHttpServletRequest req = new MockHttpServletRequest();
		filter.doFilter(req, new MockHttpServletResponse(), new MockFilterChain());
		// With no init parameter the filter applies UTF-8.
		assertEquals("UTF-8", req.getCharacterEncoding());
		config.addInitParameter("encoding", "GBK");
		filter.init(config);
		filter.doFilter(req, new MockHttpServletResponse(), new MockFilterChain());
		// Calling init again takes the new "encoding" value, and it replaces the encoding already
		// set on the reused request.
		assertEquals("GBK", req.getCharacterEncoding());
	}
}
