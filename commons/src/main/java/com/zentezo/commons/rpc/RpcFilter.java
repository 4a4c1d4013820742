package com.zentezo.commons.rpc;

/**
 * <pre>
 * 	提供
 * </pre>
 *
 */
public interface RpcFilter {
	/**
	 * <pre>
	 * rpc filter
	 * @param context rpc上下文
	 * @return false表示终止方法执行，true表示继续方法执行
	 * </pre>
	 */
	boolean precall(RpcContext context);

	/**
	 * <pre>
	 * 后置方法处理
	 * @param context
	 * </pre>
	 */
	void postcall(RpcContext context);
}
