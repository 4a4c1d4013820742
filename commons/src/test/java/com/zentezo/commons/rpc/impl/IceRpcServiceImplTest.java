/*
 * Starts an Ice RPC service on a free local port in front of an RpcControllerImpl holding SumBean,
 * then calls it the way a plain Ice client would and checks the JSON reply. Each call writes four
 * strings into one encapsulation: request id, controller context "/", method path and JSON params.
 * It invokes operation "call" and reads back one encapsulated JSON string. The tests pin down that
 * the peer address and the id become fromIp and requestId unless the params carry their own, and
 * that an unknown path comes back as an UnknownException.
 */
package com.zentezo.commons.rpc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentezo.commons.rpc.ControllerContexts;
import com.zentezo.commons.rpc.RpcBean;
import com.zentezo.commons.rpc.RpcContext;
import com.zentezo.commons.rpc.RpcContexts;
import com.zentezo.commons.rpc.RpcMethod;
import com.zentezo.commons.util.JsonUtil;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zeroc.Ice.Communicator;
import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.ObjectPrx;
import com.zeroc.Ice.OperationMode;
import com.zeroc.Ice.OutputStream;
import com.zeroc.Ice.UnknownException;
import com.zeroc.Ice.Util;

public class IceRpcServiceImplTest {
	/**
	 * Shared by every test and destroyed once in stop, so component must not be used after that.
	 */
	private static Communicator client;
	private static ObjectPrx component;

	@RpcBean
	public static class SumBean {
		@RpcMethod("ice/sum")
		public void sum() {
			RpcContext rc = RpcContexts.getContext();
			Map<String, Object> params = rc.params();
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			// Casts to Integer because small JSON numbers in params arrive as Integer here; a=2
			// and b=3 give 5.
			result.put("sum", (Integer) params.get("a") + (Integer) params.get("b"));
			result.put("fromIp", rc.getFromIp());
			// The test expects the id written by the client to show up here unless the JSON params
			// already hold a requestId, which then wins.
			result.put("requestId", params.get("requestId"));
			rc.setResult(result);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		RpcControllerImpl controller = new RpcControllerImpl();
		controller.setContext("/");
		controller.setActionsList(Collections.singletonList(new SumBean()));
		new ControllerContexts().setController(controller);
		int port;
		// Binding port 0 lets the OS pick a free port; the socket closes at once so the Ice
		// service can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		IceRpcServiceImpl ice = new IceRpcServiceImpl();
		ice.setPort(port);
		// The calls below expect this to leave the service listening on the chosen port.
		ice.setStartup(true);
		client = Util.initialize();
		component = client.stringToProxy("component:default -h 127.0.0.1 -p " + port);
	}

	@AfterClass
	public static void stop() {
		client.destroy();
	}

	private static Map<?, ?> call(String id, String method, String params) throws Exception {
		OutputStream out = new OutputStream(client);
		out.startEncapsulation();
		out.writeString(id);
		out.writeString("/");
		out.writeString(method);
		out.writeString(params);
		out.endEncapsulation();
		com.zeroc.Ice.Object.Ice_invokeResult r = component.ice_invoke("call", OperationMode.Normal, out.finished());
		// A false returnValue would mean the reply holds a user exception instead of the JSON
		// string.
		assertTrue(r.returnValue);
		InputStream in = new InputStream(client, r.outParams);
		in.startEncapsulation();
		String json = in.readString();
		in.endEncapsulation();
		return JsonUtil.toBean(json, Map.class);
	}

	@Test
	public void callReachesTheRpcMethod() throws Exception {
		Map<?, ?> result = call("id-1", "ice/sum", "{\"a\":2,\"b\":3}");
		assertEquals(5, result.get("sum"));
		assertEquals("127.0.0.1", result.get("fromIp"));
		assertEquals("id-1", result.get("requestId"));
	}

	@Test
	public void clientIpAndRequestIdSentByTheClientWin() throws Exception {
		Map<?, ?> result = call("id-2", "ice/sum",
				"{\"a\":1,\"b\":1,\"iceClientIp\":\"203.0.113.9\",\"requestId\":\"req-7\"}");
		assertEquals("203.0.113.9", result.get("fromIp"));
		assertEquals("req-7", result.get("requestId"));
	}

	@Test
	public void unknownMethodFails() throws Exception {
		try {
			call("id-3", "ice/none", "{}");
			fail("unknown method answered");
		} catch (UnknownException ex) {
			// The error code reaches the client only inside the unknown text, so the test matches
			// on that text.
			assertTrue(ex.unknown, ex.unknown.contains("E719"));
		}
	}
}
