/*
 * Holds RPC controllers in one static concurrent map keyed by context path, which the static
 * lookups and every instance read and write. A context must be non-null and start with "/";
 * newController builds one without storing it, so it is found only after addController or
 * setController registers it.
 */
package com.zentezo.commons.rpc;

import com.zentezo.commons.rpc.impl.RpcControllerImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry keyed by context path. It is static, so every instance shares one map.
 */
public class ControllerContexts implements RpcService {
	private static Map<String, Controller> cxts = new ConcurrentHashMap<String, Controller>();

	/**
	 * Returns the live map itself, so puts and removes through it change the registry directly.
	 */
	public static Map<String, Controller> getControllerMap() {
		return cxts;
	}

	public static Controller getRpcController(String context) {
		return cxts.get(context);
	}

	@Override
	public Controller newController(String context) {
		if (context != null && context.startsWith("/")) {
			RpcControllerImpl c = new RpcControllerImpl();
			c.setContext(context);
			return c;
		}
		throw new IllegalArgumentException("illegal context:" + context);
	}

	public void setController(Controller c) {
		addController(c);

	}

	@Override
	public void addController(Controller c) {
		if (c == null)
			throw new IllegalArgumentException("controller is null");
		String context = c.getContext();
		// Null contexts and contexts without a leading "/" are rejected. An existing context is
		// replaced.
		if (context != null && context.startsWith("/")) {
			cxts.put(context, c);
		} else {
			throw new IllegalArgumentException("illegal context:" + context);
		}
	}

	@Override
	public Controller getController(String context) {
		return getRpcController(context);
	}

	@Override
	public Controller removeController(String context) {
		// Gives the removed controller, or null when that context was not registered.
		return cxts.remove(context);
	}
}
