/*
 * Servlet that routes each GET and POST to a registered AbstractAction and returns its result.
 * dispatch finds the action from the servlet path plus path info, then picks the input format from
 * init parameters, the URL extension or the Content-Type. It parses the input into a map, runs the
 * action's preprocessor and execute, and then output formats the result or forwards it. Failures
 * go to the action's exception handler. Each request that matched an action is then reported to
 * that action's IO logger and, when one is set, its monitor.
 */
package com.zentezo.commons.commando;

import com.zentezo.commons.AspireRuntimeException;
import com.zentezo.commons.Errors;
import com.zentezo.commons.util.JsonUtil;
import com.zentezo.commons.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Controller extends HttpServlet {
	private static final Logger logger = LoggerFactory.getLogger(Controller.class);
	protected static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
	protected static final String CONTENT_TYPE_JSON = "application/json";
	protected static final String CONTENT_TYPE_PLAIN = "text/plain";
	protected static final String CONTENT_TYPE_XML = "text/xml";

	protected static final String CHARSET_UTF_8 = "UTF-8";

	protected static final String PARAMETER_TYPE_JSON = "json";
	protected static final String PARAMETER_TYPE_XML = "xml";
	protected static final String PARAMETER_TYPE_FORM = "form";
	
	/**
	 * Lower-cased init value. When set, it overrides both extension and Content-Type detection; a
	 * value other than json, xml or form leaves the type UNKOWN, and such requests get a 406.
	 */
	private String forceParameterType;
	/**
	 * True only for the init value "true" in any letter case, and consulted only when no forced
	 * parameter type is set.
	 */
	private boolean forceExtensionType;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		String fpt = config.getInitParameter("force-parameter-type");
		if (null != fpt) {
			this.forceParameterType = fpt.toLowerCase();
		}

		String fet = config.getInitParameter("force-extension-type");
		if (null != fet) {
			this.forceExtensionType = "true".equals(fet.toLowerCase());
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.dispatch(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.dispatch(req, resp);
	}

	//获取请求Form信息
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getForm(HttpServletRequest req) {
	
		try {
			// The container's parameter map holds query-string parameters and, for form posts,
			// body parameters.
			Set<Map.Entry<String,String[]>> set = req.getParameterMap().entrySet();
			Map<String, Object> params = new LinkedHashMap<String, Object>();

			// Keys and values are used as the container decoded them, for every method.
			for (Map.Entry<String, String[]> entry : set) {
				String key = entry.getKey();
				String[] value = entry.getValue();
				if (null != value) {
					// A single value is stored as a plain String and several as a List, so an
					// action must accept either type under the same key.
					if (value.length == 1) {
						params.put(key, value[0]);
					} else {
						// A multi-valued parameter becomes a List.
						params.put(key, Arrays.asList(value));
					}
				} else {
					logger.debug("get(" + key + ") is null or empty.");
					params.put(key, null);
				}
			}
			return params;
		} catch (Exception ex) {
			// Any failure surfaces as E100 in dispatch's catch block, which hands it to the
			// action's exception handler.
			throw Errors.clone(Errors.E100, ex);
		}
	}
	
	//获取请求Json信息
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getJson(HttpServletRequest req) {
		
		try{
			InputStream in = req.getInputStream();
			Map<String, Object> params = JsonUtil.toBean(in, Map.class);
			
			return params;
		}catch(Exception ex){
			throw Errors.clone(Errors.E102,ex);
		}
	}
	
	//获取请求xml信息
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getXml(HttpServletRequest req) {
		
		try{
			InputStream in = req.getInputStream();
			Map<String, Object> params = XmlUtil.toMap(in);
			return params;
		}catch(Exception ex){
			throw Errors.clone(Errors.E109, ex);
		}	
	}
	
	//请求分发
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void dispatch(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		long start = System.currentTimeMillis();
		// Set before any parameter or body is read, because the request encoding has no effect
		// once reading has begun.
		req.setCharacterEncoding(CHARSET_UTF_8);
		res.setCharacterEncoding(CHARSET_UTF_8);


		Object output = null;
		AspireRuntimeException are = null;
		AbstractAction<?> action = null;
		ParameterType paramType = ParameterType.UNKOWN;
		Map<String, Object> params = null;
		
		//1.获取路径
		String path = req.getServletPath();
		if (req.getPathInfo() != null) {
			path += req.getPathInfo();
		}
		logger.debug("request path:{}", path);

		//2.通过路径获取Action相关信息
		int si = path.lastIndexOf('/');
		// The dot is searched only after the last slash, so dots in earlier segments are ignored.
		// For example, "/api/user/get.json" gives si 9 and qi 13, key "/api/user/get" and
		// extension "json".
		int qi = path.indexOf('.', si);
		if (qi > 0) {
			String pathKey = path.substring(0, qi);
			action = AbstractAction.getActions().get(pathKey);
		} else {
			action = AbstractAction.getActions().get(path);
		}
		// Unmatched paths get a 404 and are never passed to an IO logger or monitor, since there
		// is no action to supply them.
		if (null == action) {
			logger.debug("return for '{}' is not in [{}]", path, AbstractAction.getActions());
			
			// 未在actions里找到请求路径
			String cause = "[" + path + "] is not matched in actions";
			are = Errors.clone(Errors.E110, cause);
			res.setHeader("Content-type", CONTENT_TYPE_PLAIN + ";charset=utf-8");
			res.sendError(HttpServletResponse.SC_NOT_FOUND/* 404 */, are.getMessage());
			return;
		}

		try {
			//3.通过ParameterType获取请求text的格式信息
			if (null != this.forceParameterType) {
				if (PARAMETER_TYPE_JSON.equals(this.forceParameterType)) {
					paramType = ParameterType.JSON;
				} else if (PARAMETER_TYPE_XML.equals(this.forceParameterType)) {
					paramType = ParameterType.XML;
				} else if (PARAMETER_TYPE_FORM.equals(this.forceParameterType)) {
					paramType = ParameterType.FORM;
				}
			} else if (this.forceExtensionType) {
				// Without an extension the type stays UNKOWN, and the switch below refuses the
				// request with a 406.
				if (qi > 0) {
					String ext = path.substring(qi + 1);
					if (PARAMETER_TYPE_JSON.equals(ext)) {
						paramType = ParameterType.JSON;
					} else if (PARAMETER_TYPE_XML.equals(ext)) {
						paramType = ParameterType.XML;
					} else if (PARAMETER_TYPE_FORM.equals(ext)) {
						paramType = ParameterType.FORM;
					} else {
						// An unrecognised extension falls back to form parsing.
						paramType = ParameterType.FORM;
					}
				} 
			} else {
				// The Content-Type is matched by prefix after lower-casing, so a value like
				// "application/json;charset=utf-8" still matches. Anything else, including a
				// missing header, is read as form data.
				String ct = req.getContentType();
				if (null != ct) {
					ct = ct.toLowerCase();
					if (ct.startsWith(CONTENT_TYPE_JSON)) {
						paramType = ParameterType.JSON;
					} else if (ct.startsWith(CONTENT_TYPE_XML)) {
						paramType = ParameterType.XML;
						
					} else {
						paramType = ParameterType.FORM;
					}
				} else {
					paramType = ParameterType.FORM;
				}
			}
			
			//4.将paramType格式的数据转换成map
			switch (paramType) {
			// JSON and form requests both answer as text/plain; only XML requests answer as
			// text/xml.
			case JSON:
				params = this.getJson(req);
				res.setHeader("Content-type", CONTENT_TYPE_PLAIN + ";charset=utf-8");
				break;
			case XML:
				params = this.getXml(req);
				res.setHeader("Content-type", CONTENT_TYPE_XML + ";charset=utf-8");
				break;
			case FORM:
				params = this.getForm(req);
				res.setHeader("Content-type", CONTENT_TYPE_PLAIN + ";charset=utf-8");
				break;
			default:
				// 不支持的传参方式
				String cause = "forceParameterType:" + this.forceParameterType;
				cause += ",forceExtensionType:" + this.forceExtensionType;
				cause += ",ContentType:" + req.getContentType();

				// Only the last path segment, extension included, is reported.
				cause += ",actionPath:" + path.substring(si + 1);
				are = Errors.clone(Errors.E108,cause);
				logger.debug("unsupported content-type", are);
				res.setHeader("Content-type", CONTENT_TYPE_PLAIN + ";charset=utf-8");
				res.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE/* 406 */,are.getMessage());
				return;
			}
			
			//5.执行Action
			logger.debug("dispatch paramType[{}] with params[{}]", paramType, params);
			// A false return from the preprocessor becomes an E113 error and goes through the same
			// handling as any other failure, so execute is skipped.
			if (!action.getPreprocessor().preprocess(params, req, res)) {
				String cause ="requst params:"+params.toString();
				throw Errors.clone(Errors.E113, cause);
			}
			output = action.execute(params);
			logger.debug("action execute output:{}", output);
			
			//6.请求结果解析成String
			output = output(action, paramType, req, res, output);
		} catch (Exception ex) {
			// Any exception is converted into the AspireRuntimeException that the handler, IO
			// logger and monitor all receive.
			are = Errors.valueOf(ex);

			// If parsing failed, params is still null here; paramType is the type already chosen.
			String exOutput = action.getExceptionHandler().handle(paramType, params, are);
			logger.debug("exOutput:{}",exOutput);
			if(ParameterType.XML.equals(paramType)){
				res.setHeader("Content-type", CONTENT_TYPE_XML + ";charset=utf-8");
			}else{
				res.setHeader("Content-type", CONTENT_TYPE_PLAIN + ";charset=utf-8");
			}
			// A non-null handler result is written as the response body and recorded as the
			// output. Otherwise the client gets a 417 carrying the error message.
			if (null != exOutput) {
				output = exOutput;

				PrintWriter writer = res.getWriter();
				writer.print(exOutput);
				writer.flush();
			} else {
				res.sendError(HttpServletResponse.SC_EXPECTATION_FAILED/* 417 */,are.getMessage());
			}
		}

		// Elapsed milliseconds cover parsing, execution and output or forwarding.
		long elapsed = System.currentTimeMillis() - start;
		//7.IOLogger
		try{
			action.getIoLogger().log(action.getPath(), params, are, output, elapsed);
		}catch(Throwable thr){
			logger.info("IoLogger has Exception:",thr);
		}
		
		//8.InterfaceMonitorService
		try{
			if(action.getMonitorProcessor() != null){
				// The elapsed long goes through its decimal string to an int, so a value outside
				// int range throws NumberFormatException, which the catch below logs. The last
				// argument is 1 when no error was recorded and 0 otherwise.
				action.getMonitorProcessor().processor(action.getPath(), Integer.parseInt(Long.toString(elapsed)), are == null ? 1:0);
			}
		}catch(Throwable thr){
			logger.info("Monitor has Exception:",thr);
		}
	}

	//请求结果解析成String
	@SuppressWarnings("unchecked")
	private <T> String output(AbstractAction<?> action, ParameterType paramType, HttpServletRequest req, HttpServletResponse res, T output) throws IOException, ServletException {
		String out = null;
		// A null or empty forward path means the result is written directly.
		if (action.getForward() != null && !"".equals(action.getForward())) {//已设置转发路径,将结果放入request属性后转发
			// With a null outputKey, a non-null result throws IllegalStateException, which
			// dispatch then handles like any other error.
			if (null != output && null == action.getOutputKey()) {
				throw new IllegalStateException("outputKey is null or empty.");
			} else {
				req.setAttribute(action.getOutputKey(), output);
				// After a forward this method returns null, so the IO logger records null as the
				// output.
				req.getRequestDispatcher(action.getForward()).forward(req, res);
			}
		} else {
			// XML requests always get XML built under rootName. For other types, a String result
			// is written as is and anything else is serialized as JSON.
			if (ParameterType.XML == paramType) {//输出格式为XML
				out = JsonUtil.toXml(action.getRootName(), output);
			} else if (!(output instanceof String)) {//非String结果转为JSON
				out = JsonUtil.toJson(output);
			} else {
				out = (String) output;
			}
			logger.debug("format output:{}", out);

			PrintWriter writer = res.getWriter();
			writer.print(out);
			writer.flush();
		}
		return out;
	}

}
