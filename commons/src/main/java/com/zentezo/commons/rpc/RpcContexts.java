/*
 * Holds the current RpcContext per thread: getContext returns what setContext last stored on the
 * same thread, or null if nothing was stored.
 */
package com.zentezo.commons.rpc;

/**
 * <pre>
 * 	提供rpc上下文
 * </pre>
 *
 */
public final class RpcContexts {
	private static ThreadLocal<RpcContext> contextHolder = new ThreadLocal<RpcContext>();

	public static RpcContext getContext() {
		return contextHolder.get();
	}

	public static void setContext(RpcContext rc) {
		contextHolder.set(rc);
	}

	private RpcContexts() {
	}

}
