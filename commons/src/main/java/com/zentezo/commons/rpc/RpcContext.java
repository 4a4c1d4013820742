package com.zentezo.commons.rpc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 *  提供rpc上下文
 * </pre>
 *
 */
public interface RpcContext {
	/**
	 * Generic getResult and getData are unchecked, so a wrong target type fails with
	 * ClassCastException at the caller.
	 */
	String getId();

	String getContext();

	String getMethod();

	Map<String, Object> params();

	/**
	 * <pre>
	 * return ip address
	 * @return
	 * </pre>
	 */
	String getFromIp();

	/**
	 * <pre>
	 * get request elapsed milliseconds
	 * @return
	 * </pre>
	 */
	long getElapsed();

	/**
	 * <pre>
	 * set action result
	 * @param obj
	 * </pre>
	 */
	void setResult(Object obj);

	/**
	 * <pre>
	 * if not set result then return object which in request params
	 * @return
	 * </pre>
	 */
	<T> T getResult();

	/**
	 * <pre>
	 * set ext data(后端处理好这个数据)
	 * @param obj
	 * </pre>
	 */
	void setData(Object obj);

	/**
	 * <pre>
	 * get ext data
	 * @return
	 * </pre>
	 */
	<T> T getData();

	HttpServletRequest getHttpServletRequest();

	HttpServletResponse getHttpServletResponse();
}
