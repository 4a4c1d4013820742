package com.zentezo.commons.rpc;

/**
 * <pre>
 * 处理错误接口
 * </pre>
 *
 */
public interface ErrorHandler {
	/**
	 * <pre>
	 * 处理错误
	 * @param context
	 * @param t
	 * </pre>
	 */
	void handle(RpcContext context, Throwable t);
}
