/*
 * Servlet for SOAP-style calls: the action comes from a query string of the exact form func=Name,
 * and the parameters come from the XML body. Controller lookup and the default-controller fallback
 * mirror the JSON servlet, but each request gets an HttpUmcSoapRpcContextImpl and the response is
 * XML. That XML is the result map's _umcResult string when present, otherwise a generated SOAP
 * error with ResultCode 99.
 */
package com.zentezo.commons.rpc.impl;

import com.zentezo.commons.AspireRuntimeException;
import com.zentezo.commons.Errors;
import com.zentezo.commons.rpc.Controller;
import com.zentezo.commons.rpc.ControllerContexts;
import com.zentezo.commons.rpc.RpcContext;
import com.zentezo.commons.util.JsonUtil;
import com.zentezo.commons.util.StringUtil;
import com.zentezo.commons.util.XmlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUmcSoapRpcServiceImpl extends HttpServlet {
	private static final Logger logger = LoggerFactory.getLogger(HttpUmcSoapRpcServiceImpl.class);
	protected final static String CHARSET_UTF_8 = "UTF-8";
	private String context;

	private String rpcContext;

	private boolean enableDefaultController = true;

	/**
	 * desc:初始化
	 * 
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		context = config.getServletContext().getContextPath();
		// A web app at the root has the context path "", which is the rpc context "/".
		if ("true".equals(config.getInitParameter("enableRootContext")) || "".equals(context)) {
			rpcContext = "/";
		} else {
			rpcContext = context;
		}

	    if ("true".equals(config.getInitParameter("disableDefaultController"))) {
		  	enableDefaultController = false;
		}

	}

	/**
	 * desc:执行get方法
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		dispatch(req, resp);
	}

	/**
	 * desc:Http请求方法
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		dispatch(req, resp);
	}

	/**
	 * desc:处理http请求请求过来的信息
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	private void dispatch(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding(CHARSET_UTF_8);
		res.setCharacterEncoding(CHARSET_UTF_8);
		//func=AddVideoCallRingRightRequest
		String queryString = req.getQueryString();
		// A bad query string throws E100 out of dispatch instead of sending an HTTP error, so the
		// servlet container handles it.
		if (queryString == null || "".equals(queryString)) {
			throw Errors.clone(Errors.E100, "queryString is empty");
		}
		// Splitting on "=" requires exactly one "=": "func=AddVideoCallRingRightRequest" gives two
		// parts, "func=A&x=1" gives three and is rejected, and "func=" gives one because split
		// drops trailing empty strings.
		String[] parts = queryString.split("=");
		if (parts == null || parts.length != 2) {
			throw Errors.clone(Errors.E100, "queryString format is error");
		}
		if (!"func".equals(parts[0])) {
			throw Errors.clone(Errors.E100, "'func' param not found");
		}
		
		// The func value becomes the method name, which the context uses to pick the element under
		// the SOAP Body.
		String uri = parts[1];
		Controller controller = ControllerContexts.getRpcController(rpcContext);
		if (enableDefaultController && controller == null) {
		    controller = buildDefaultController(rpcContext);
		}

		if (controller != null) {
			HttpUmcSoapRpcContextImpl rc = new HttpUmcSoapRpcContextImpl(rpcContext, uri, req, res);
			if (controller.exe(rc)) {
				writeResponse(rc, res);
				return;
			} else {
				res.setHeader("Content-type", "text/plain;charset=utf-8");
				String msg = String.format("context{%s} with rcpContext{%s}, action[%s] not found!", context, rpcContext, uri);
				logger.info(msg);
				res.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
			}
		} else {
			res.setHeader("Content-type", "text/plain;charset=utf-8");
			String msg = String.format("context{%s} with rcpContext{%s}, action[%s] not found!", context, rpcContext, uri);
			logger.info(msg);
			res.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
		}
	}

	private Controller buildDefaultController(String cxt) {
		// Unlike the JSON servlet, only the first controller in iteration order is tried, and an
		// exception from wrapping or registering propagates.
		Iterator<Map.Entry<String, Controller>> iterator = ControllerContexts.getControllerMap().entrySet().iterator();
		// use the first registered controller
		if(iterator.hasNext()) {
			Map.Entry<String, Controller> e = iterator.next();
			Controller inst = e.getValue();
			ControllerWrapper wrapper = new ControllerWrapper(cxt, inst);
			ControllerContexts contexts = new ControllerContexts();
			contexts.addController(wrapper);
			return wrapper;
		}
		return null;
	}

	/**
	 * Writes the "_umcResult" xml of the result; when it is missing, an error
	 * response with InResponseTo (MSGID), SystemTime and ResultCode 99 is written.
	 * @param rc
	 * @param res
	 */
	@SuppressWarnings("unchecked")
	private void writeResponse(RpcContext rc, HttpServletResponse res) {
		try {
			res.setHeader("Content-type", "text/xml;charset=utf-8");
			res.setHeader("Cache-Control", "no-cache,no-store,must-revalidate,private");
			res.setHeader("Pragma", "no-cache");
			Object result = rc.getResult();
			String xml = null;
			if (result instanceof Map) {
				Map<String, Object> rm = (Map<String, Object>) result;
				String umcResult = (String)rm.get("_umcResult");
				// A missing or empty _umcResult yields an error envelope whose tag is the method
				// name with "Request" replaced by "Response", e.g. AddVideoCallRingRightRequest
				// becomes AddVideoCallRingRightResponse; MSGID and SystemTime are echoed from the
				// parsed parameters.
				if(StringUtil.isEmpty(umcResult)){
					Map<String,String> errorMap = new HashMap<String,String>();
					errorMap.put("InResponseTo", StringUtil.toString(rc.params().get("MSGID"))); 
					errorMap.put("SystemTime", StringUtil.toString(rc.params().get("SystemTime")));
					errorMap.put("ResultCode", "99");//服务器异常					
					String responseTag = rc.getMethod().replace("Request", "Response");
					xml = XmlUtil.getSOAPXml(responseTag, errorMap, true);
					String msg = String.format("%s error: %s", rc.getMethod(), JsonUtil.toJson(errorMap));
					logger.error(msg);
				}else{
					xml = umcResult;
				}	
			} else {
				xml = StringUtil.toString(result);
			}
			// The length is the UTF-8 byte count rather than the character count, matching the
			// UTF-8 encoding set on the response in dispatch, so multi-byte characters are counted
			// correctly.
			res.setContentLength(xml.getBytes(CHARSET_UTF_8).length);
			res.getWriter().print(xml);			
		} catch (Exception ex) {
					AspireRuntimeException are = Errors.valueOf(ex);
					try {
						res.sendError(HttpServletResponse.SC_EXPECTATION_FAILED, are.getMessage());
					} catch(Exception iex) {
						iex.printStackTrace();
					}
		}
	}

}
