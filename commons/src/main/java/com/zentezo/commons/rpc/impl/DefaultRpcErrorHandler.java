/*
 * Turns an exception raised during an RPC call into an error result map stored on the context,
 * then logs the failure with the method and request id.
 */
package com.zentezo.commons.rpc.impl;

import com.zentezo.commons.AspireRuntimeException;
import com.zentezo.commons.Errors;
import com.zentezo.commons.rpc.ErrorHandler;
import com.zentezo.commons.rpc.RpcContext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultRpcErrorHandler implements ErrorHandler {
	private static Logger logger = LoggerFactory.getLogger(DefaultRpcErrorHandler.class);

	@Override
	public void handle(RpcContext rc, Throwable ex) {
		Map<String, Object> params = rc.params();

		// LinkedHashMap keeps insertion order, so serialized output lists result, requestId, data,
		// version, optCode, errorMessage, error in that order.
		Map<String, Object> rtv = new LinkedHashMap<String, Object>();
		rtv.put("result", "0");
		rtv.put("requestId", params.get("requestId"));
		rtv.put("data", null);
		rtv.put("version", "2.0");
		rtv.put("optCode", null);

		try {
			AspireRuntimeException are = Errors.valueOf(ex);
			rtv.put("errorMessage", are.getErrorCode());
			rtv.put("error", Errors.toMap(are));
			rc.setResult(rtv);
			Object reqId = params.get("requestId");
			StringBuilder sb = new StringBuilder();
			sb.append("method:").append(rc.getMethod());
			sb.append(",reqId:").append(reqId);
			sb.append(",rpc-error:");
			logger.error(sb.toString(), ex);
		} catch (Exception cex) {
			logger.warn("method:" + rc.getMethod() + ",error-handler error:", cex);
		}
	}
}
