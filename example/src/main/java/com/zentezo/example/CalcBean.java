/*
 * Example RPC bean: /calc/add adds params a and b over the JSON transports, and AddRequest adds
 * the SOAP elements A and B and answers with AddResponse XML.
 */
package com.zentezo.example;

import com.zentezo.commons.rpc.RpcBean;
import com.zentezo.commons.rpc.RpcContext;
import com.zentezo.commons.rpc.RpcContexts;
import com.zentezo.commons.rpc.RpcMethod;
import com.zentezo.commons.util.StringUtil;
import com.zentezo.commons.util.XmlUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adds a and b: over HTTP and Ice as "/calc/add", over SOAP as "AddRequest" with A and B.
 */
@RpcBean
public class CalcBean {
	@RpcMethod("/calc/add")
	public void add() {
		RpcContext rc = RpcContexts.getContext();
		Map<String, Object> params = rc.params();
		// String.valueOf lets a and b arrive as strings or numbers; a=2 and b=3 set the result 5,
		// and a missing param throws NumberFormatException.
		rc.setResult(Long.parseLong(String.valueOf(params.get("a"))) + Long.parseLong(String.valueOf(params.get("b"))));
	}

	@RpcMethod("AddRequest")
	public void addRequest() {
		RpcContext rc = RpcContexts.getContext();
		Map<String, Object> params = rc.params();
		Map<String, String> response = new LinkedHashMap<String, String>();
		response.put("InResponseTo", StringUtil.toString(params.get("MSGID")));
		response.put("ResultCode", "0");
		// A and B are cast to String because SOAP params arrive as text.
		response.put("Sum", String.valueOf(Long.parseLong((String) params.get("A")) + Long.parseLong((String) params.get("B"))));
		// The XML goes under _umcResult, the key the SOAP servlet reads its reply from.
		rc.setResult(Collections.singletonMap("_umcResult", XmlUtil.getSOAPXml("AddResponse", response, true)));
	}
}
