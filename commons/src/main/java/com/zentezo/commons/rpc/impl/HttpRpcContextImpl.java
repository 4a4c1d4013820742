/*
 * Per-request RpcContext backed by a servlet request. It lazily builds a parameter map from the
 * request parameters, or from the JSON in the jsonStr parameter, and caches the client IP and
 * request id derived from them. It also holds the result and data a controller sets, which the
 * servlet later serializes, and times the call from construction.
 */
package com.zentezo.commons.rpc.impl;

import com.zentezo.commons.Errors;
import com.zentezo.commons.rpc.RpcContext;
import com.zentezo.commons.util.JsonUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpRpcContextImpl implements RpcContext {
	public final static String UTF8 = "UTF-8";
	String context;
	String method;
	HttpServletRequest req = null;
	Map<String, Object> params = null;	
	/**
	 * Captured when the dispatcher creates the context, so getElapsed measures from that point.
	 */
	long startTime = System.currentTimeMillis();
	String id = null;
	Object result = null;
	Object data = null;
	String fromIp;
	HttpServletResponse resp = null;

	HttpRpcContextImpl(final String context, final String uri, HttpServletRequest request, HttpServletResponse res) {
		this.context = context;
		this.method = uri;
		this.req = request;
		this.resp = res;
	}

	@Override
	public String getFromIp() {
		// Cached after the first call; the x-139-client-IP header wins over the socket address
		// when present and non-empty.
		if(fromIp==null){
			String ip = req.getHeader("x-139-client-IP");
			if(ip==null || "".equals(ip)){
				ip = req.getRemoteAddr();
			}
			fromIp = ip;
		}
		return fromIp;
	}

	@Override
	public long getElapsed() {
		long curr = System.currentTimeMillis();
		return curr - startTime;
	}

	@Override
	public String getContext() {
		return context;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public Map<String, Object> params() {
		// Built once and then reused, so changes made to the map by filters or controllers are
		// visible to every later reader.
		if (params == null) {
			params = new HashMap<String, Object>();
			Set<Map.Entry<String, String[]>> set = req.getParameterMap().entrySet();
			//如果是post的方式,那么可以直接获取参数数据
			String httpMethod=req.getMethod().toUpperCase();
			// POST stores a multi-valued parameter as a List, other methods as a copied String[];
			// single values are plain Strings in both cases, so readers must handle all three
			// shapes.
			if("POST".equals(httpMethod)){
				for (Map.Entry<String, String[]> e : set) {
					String k = e.getKey();
					String[] v = e.getValue();					
					if (v != null && v.length > 0) {
						if (v.length == 1) {								
							params.put(k, v[0]);
						} else {
							params.put(k, Arrays.asList(v));
						}
					} else {
						params.put(k, null);
					}						
				}				
				System.out.println("=================>param:"+params);
			}else{
				for (Map.Entry<String, String[]> e : set) {
					String k = e.getKey();
					String[] v = e.getValue();
					if (v != null && v.length > 0) {
						if (v.length == 1) {								
							params.put(k, v[0]);
						} else {
							params.put(k, v.clone());
						}
					} else {
						params.put(k, null);
					}					
				}
			}		
			
			if (!params.isEmpty()) {				
				// When jsonStr is present, the whole map is replaced by the parsed JSON and the
				// other form parameters are dropped; a parse failure surfaces as E102.
				String json = (String) params.remove("jsonStr");
				if (json != null) {
					try {
						@SuppressWarnings("unchecked")
						Map<String, Object> jsonMap = JsonUtil.toBean(json, Map.class);
						params = jsonMap;
					} catch (Exception ex) {
						throw Errors.clone(Errors.E102, ex);
					}
				}
			}
		}
		return params;
	}

	@Override
	public String getId() {
		// Goes through params(), which may parse JSON on first use; a missing requestId leaves id
		// null, so the lookup is repeated on each call.
		if (id == null) {			
			Object reqId = params().get("requestId");
			if (reqId != null) {				
				id = reqId.toString();
			}
		}
		return id;
	}

	@Override
	public void setResult(Object obj) {
		this.result = obj;

	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getResult() {
		return (T) result;
	}

	@Override
	public HttpServletRequest getHttpServletRequest() {
		return req;
	}

	@Override
	public HttpServletResponse getHttpServletResponse() {
		return resp;
	}	
	@Override
	public void setData(Object obj){
		this.data = obj;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getData(){
		return (T) data;
	}
}
