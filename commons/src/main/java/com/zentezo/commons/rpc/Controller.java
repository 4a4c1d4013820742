package com.zentezo.commons.rpc;

/**
 * <pre>
 * 	out接口
 * </pre>
 *
 */
public interface Controller {

	/**
	 * <pre>
	 * 获得uri(必须以"/"开头)
	 * @return
	 * </pre>
	 */
	String getContext();

	/**
	 * <pre>
	 * 添加rpc方法(必须添加@RpcMethod标注)
	 * @param beans
	 * </pre>
	 */
	void addActions(Object beans);

	/**
	 * <pre>
	 * 移除rpc方法(必须添加@RpcBean标注)
	 * @param o
	 * </pre>
	 */
	void removeActions(Class<?> o);

	/**
	 * 设置
	 * @param p
	 */
	void setRpcFilter(RpcFilter p);

	/**
	 * <pre>
	 * 设置错误处理器
	 * @param eh
	 * </pre>
	 */
	void setErrorHandler(ErrorHandler eh);

	/**
	 * <pre>
	 * 设置全局日志处理
	 * @param logger (如果为null, 表示屏蔽日志输出)
	 * </pre>
	 */
	void setRpcLogger(RpcLogger logger);

	/**
	 * <pre>
	 * 执行rpc方法,如果处理了返回true,没处理返回false
	 * @param context
	 * @return
	 * </pre>
	 */
	boolean exe(RpcContext context);
}
