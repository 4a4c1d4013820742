/*
 * RpcContext variant whose parameters come from a SOAP XML body instead of request parameters.
 * params reads the whole request stream once, parses it into a map, and narrows it to the child of
 * Body named after the action method. Result handling and everything else are inherited from
 * HttpRpcContextImpl.
 */
package com.zentezo.commons.rpc.impl;

import com.zentezo.commons.Errors;
import com.zentezo.commons.util.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUmcSoapRpcContextImpl extends HttpRpcContextImpl {	
	private static final Logger logger = LoggerFactory.getLogger(HttpUmcSoapRpcContextImpl.class);
	private static final String soapBody = "Body";
	
	HttpUmcSoapRpcContextImpl(final String context, final String uri, HttpServletRequest request, HttpServletResponse res) {
		super(context, uri, request, res);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> params() {
		if (params == null) {
			params = new HashMap<String, Object>();
			Map<String, Object> xmlParams = getXml(req);
			// params holds the whole parsed document before the checks, so if Body or the method
			// element is missing, that full map stays cached and a later call returns it instead
			// of rereading the already consumed stream.
			this.params = xmlParams;
			Map<String, Object> body = (Map<String, Object>)xmlParams.get(soapBody);
			if(body==null){
				throw Errors.clone(Errors.E100, "'soap body' not found");
			}			
			Map<String, Object> element = (Map<String, Object>)body.get(method);
			if(element==null){
				String msg = String.format("'%s' element not found", method);
				throw Errors.clone(Errors.E100, msg);
			}
			this.params = element;
		}
		return params;
	}
	
	protected Map<String, Object> getXml(HttpServletRequest req) {		
		try {
			InputStream in = req.getInputStream();			
			String originalRequestString = getOriginalRequestString(in);
			String msg = String.format("original request: %s ==> %s", method, originalRequestString);
			logger.info(msg);				
			Map<String, Object> params = XmlUtil.toMap(originalRequestString);	
			return params;
		} catch (Exception ex) {
			// Any read or parse failure, including malformed XML, is reported as E109.
			throw Errors.clone(Errors.E109, ex);
		}		
	}
	private  String getOriginalRequestString(InputStream in) throws Exception{
		// collect all bytes first so multi-byte characters are not split between reads
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[128];
		int len = 0;
		while((len=in.read(buffer)) != -1){
			out.write(buffer, 0, len);
		}
		return new String(out.toByteArray(), "UTF-8");	
	}


}
