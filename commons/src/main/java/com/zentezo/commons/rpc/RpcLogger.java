package com.zentezo.commons.rpc;

/**
 * <pre>
 * 请求、结果日志记录
 * </pre>
 */

public interface RpcLogger {
	void log(RpcContext context, Throwable t);
}
