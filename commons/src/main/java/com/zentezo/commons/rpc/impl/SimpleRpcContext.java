/*
 * Holds the state of one RPC call: id, context, method name, params, source IP, result and
 * free-form data, all set through plain setters. The start time is taken when the object is built,
 * so elapsed time counts from construction. The servlet request and response are always null,
 * which suits calls made outside a servlet.
 */
package com.zentezo.commons.rpc.impl;

import com.zentezo.commons.rpc.RpcContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***
 * an implementation of rpc-context
 */
public class SimpleRpcContext implements RpcContext {
	private String id;
	private String context;
	private String method;
	private Map<String, Object> params;
	private String fromIp;
	private Object result;
	private Object data;
	// 启始时间
	private long startTime = System.currentTimeMillis();

	@Override
	public String getContext() {
		return this.context;
	}

	@Override
	public long getElapsed() {
		// The clock is read on each call, so repeated calls return growing values.
		return System.currentTimeMillis() - this.startTime;
	}

	@Override
	public String getFromIp() {
		return this.fromIp;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getMethod() {
		return this.method;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getResult() {
		// Unchecked cast: a wrong target type fails with ClassCastException at the caller's
		// assignment, not here.
		return (T) this.result;
	}

	@Override
	public Map<String, Object> params() {
		return this.params;
	}

	@Override
	public void setResult(Object obj) {
		this.result = obj;
	}

	public void writeResponse(String text) {
		// Writes the same field as setResult, so whichever runs last wins.
		this.result = text;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setFromIp(String fromIp) {
		this.fromIp = fromIp;
	}

	@Override
	public HttpServletRequest getHttpServletRequest() {
		return null;
	}

	@Override
	public HttpServletResponse getHttpServletResponse() {
		return null;
	}

	@Override
	public void setData(Object obj) {
		this.data = obj;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getData() {
		return (T) this.data;
	}

}
