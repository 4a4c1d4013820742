package com.zentezo.commons.commando;

import com.zentezo.commons.AspireRuntimeException;

import java.util.Map;

/**
 * 输入输出日志记录.
 * 
 */
public interface IOLogger {
	/**
	 * 记录输入输出,无返回值.
	 * 
	 * @param path 接口路径
	 * @param params 输入参数
	 * @param error 异常
	 * @param output 返回结果
	 * @param timing 耗时(ms)
	 */
	void log(String path, Map<String, Object> params, AspireRuntimeException error, Object output, long timing);
}
