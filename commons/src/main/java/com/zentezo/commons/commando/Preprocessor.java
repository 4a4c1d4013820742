package com.zentezo.commons.commando;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 调用业务逻辑前的预处理.
 * 
 */
public interface Preprocessor {
	/**
	 * 预处理.
	 * 
	 * @param params
	 * @param request
	 * @param response
	 * @return 若返回false,则不继续向下处理
	 */
	boolean preprocess(Map<String, Object> params, HttpServletRequest request, HttpServletResponse response);
}
