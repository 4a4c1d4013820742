/*
 * Servlet that maps each GET or POST to an action of the Controller registered for this web app's
 * rpc context and writes the result as JSON. init fixes the rpc context and whether to fall back
 * to a default controller. dispatch derives the action name from the servlet path, builds an
 * HttpRpcContextImpl, runs the controller, and either writes the response or sends 404.
 */
package com.zentezo.commons.rpc.impl;

import com.zentezo.commons.AspireRuntimeException;
import com.zentezo.commons.Errors;
import com.zentezo.commons.rpc.Controller;
import com.zentezo.commons.rpc.ControllerContexts;
import com.zentezo.commons.rpc.RpcContext;
import com.zentezo.commons.util.JsonUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRpcServiceImpl extends HttpServlet {
	private static final Logger logger = LoggerFactory.getLogger(HttpRpcServiceImpl.class);
	protected final static String CHARSET_UTF_8 = "UTF-8";
	private String context;

	private String rpcContext;

	/**
	 * Cleared by init when the disableDefaultController init parameter is "true"; then a context
	 * with no registered controller always gets 404.
	 */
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
		String target = req.getServletPath();
		String uri = "/";
		// Worked example: "/user/get.do" gives lIdx 5 and dIdx 9, so uri is "/user/get";
		// "/user/get" has no dot after the last slash, dIdx is -1 and uri is the full path; a path
		// of length 0 or 1 stays "/".
		if (target.length() > 1) {
			int lIdx = target.lastIndexOf('/');
			int dIdx = target.indexOf('.', lIdx);
			if (dIdx > 0) {
				uri = target.substring(0, dIdx);
			} else {
				uri = target;
			}
		}

		Controller controller = ControllerContexts.getRpcController(rpcContext);
		// The fallback runs only when nothing is registered under rpcContext.
		if (enableDefaultController && controller == null) {
		    controller = buildDefaultController(rpcContext);
		}

		if (controller != null) {
			HttpRpcContextImpl rc = new HttpRpcContextImpl(rpcContext, uri, req, res);
			// A false return means the controller had no action for uri; it is answered with 404
			// and a plain-text message.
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
		// Wraps the first controller in the map's iteration order under cxt and passes the wrapper
		// to addController; the loop moves to the next entry only if that throws, and null is
		// returned when the map is empty.
		Iterator<Map.Entry<String, Controller>> iterator = ControllerContexts.getControllerMap().entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, Controller> e = iterator.next();
			try {
				Controller inst = e.getValue();
				ControllerWrapper wrapper = new ControllerWrapper(cxt, inst);
				ControllerContexts contexts = new ControllerContexts();
				contexts.addController(wrapper);
				return wrapper;
			} catch (Exception ex) {
				// try the next controller
			}
		}
		return null;
	}

	private void writeResponse(RpcContext rc, HttpServletResponse res) {
		try {
			res.setHeader("Content-type", "text/plain;charset=utf-8");
			Object result = rc.getResult();
			String json = null;
			// A Map result, such as the error handler's map, is written as JSON unchanged;
			// anything else goes into a JSON-RPC 2.0 style envelope whose id comes from the id
			// parameter.
			if (result instanceof Map) {
				json = JsonUtil.toJson(result);
			} else {
				Map<String,Object> rtv = new LinkedHashMap<String,Object>();
				rtv.put("id", rc.params().get("id"));
				rtv.put("result", rc.getResult());
				rtv.put("data", rc.getData());

				rtv.put("error", null);
				rtv.put("jsonrpc", "2.0");
				json = JsonUtil.toJson(rtv);
			}
			res.getWriter().print(json);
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
