package com.zentezo.commons.commando;

import com.zentezo.commons.AspireRuntimeException;

import java.util.Map;

/**
 * 异常处理接口.
 * 
 */
public interface ExceptionHandler {
	
	/**
	 * 异常处理.
	 * 
	 * @param paramType
	 * @param params
	 * @param error
	 * @return 返回不为空，则将该返回值做为action的返回结果
	 */
	String handle(ParameterType paramType, Map<String, Object> params, AspireRuntimeException error);
}
