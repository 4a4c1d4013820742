/*
 * Base class for request handlers that register themselves in one static path-to-instance map,
 * which the servlet dispatcher looks up. The constructor takes a path from the ActionPath
 * annotation or from an overriding getPath(), and registers the instance when it finds one.
 * setPath registers an injected path later. Each action carries its own exception handler,
 * preprocessor, IO logger and optional monitor, plus names used for output. The dispatcher reads
 * all of these around its call to execute.
 */
package com.zentezo.commons.commando;

import com.zentezo.commons.commando.impl.DefaultExceptionHandler;
import com.zentezo.commons.commando.impl.DefaultIOLogger;
import com.zentezo.commons.commando.impl.DefaultPreprocessor;
import com.zentezo.interfaceMonitor.InterfaceMonitorService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAction<T> {
	private static final Logger logger = LoggerFactory.getLogger(AbstractAction.class);

	/**
	 * One map serves every subclass, so a path can belong to only one action across the whole
	 * program.
	 */
	private static final Map<String, AbstractAction<?>> map = new HashMap<String, AbstractAction<?>>();
	private ExceptionHandler exceptionHandler = new DefaultExceptionHandler();
	private Preprocessor preprocessor = new DefaultPreprocessor();
	private InterfaceMonitorService monitorProcessor;
	private IOLogger ioLogger = new DefaultIOLogger();

	private String elementName = "element";
	/**
	 * Name of the request attribute that holds the result when the dispatcher forwards instead of
	 * writing.
	 */
	private String outputKey = "body";
	/**
	 * Root element name the dispatcher uses when it formats a result as XML.
	 */
	private String rootName = "root";
	/**
	 * When this is neither null nor empty, the dispatcher forwards the result to this path instead
	 * of writing it out.
	 */
	private String forward = null;
	private String path = null;
	
	/**
	 * 获取异常处理器.
	 * @return ExceptionHandler
	 */
	public ExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	/**
	 * 设置异常处理器.
	 */
	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	/**
	 * 获取预处理器.
	 * @return Preprocessor
	 */
	public Preprocessor getPreprocessor() {
		return preprocessor;
	}

	/**
	 * 设置预处理器.
	 */
	public void setPreprocessor(Preprocessor preprocessor) {
		this.preprocessor = preprocessor;
	}

	/**
	 * 获取接口监控.
	 * @return com.zentezo.interfaceMonitor.InterfaceMonitorService
	 */
	public InterfaceMonitorService getMonitorProcessor() {
		return monitorProcessor;
	}
	
	public void setMonitorProcessor(InterfaceMonitorService monitorProcessor) {
		this.monitorProcessor = monitorProcessor;
	}

	/**
	 * 获取输入输出日志处理器.
	 * @return IOLogger
	 */
	public IOLogger getIoLogger() {
		return ioLogger;
	}

	/**
	 * 设置输入输出日志处理器.
	 */
	public void setIoLogger(IOLogger ioLogger) {
		this.ioLogger = ioLogger;
	}

	/**
	 * 获取路径到实例的映射.
	 */
	public static Map<String, AbstractAction<?>> getActions() {
		return map;
	}
	//构造方法
	@SuppressWarnings("unchecked")
	protected AbstractAction() {
		
		//1 通过注解获取路径
		logger.debug("try getting the path by annotation...");
		ActionPath annotation = getClass().getAnnotation(ActionPath.class);
		if (annotation != null && annotation.value() != null) {
			path = annotation.value();
		} else {
			logger.debug("can't get the path by annotation.");
		}
		
		//2 通过重载getPath()获取路径
		if (path == null) {
			logger.debug("try getting the path by overriding getPath()...");
			// The base getPath returns the still-null field, so only an override can supply a
			// value here. The override runs before the subclass's own field initializers, so it
			// should not depend on them.
			path = getPath();
			if (path == null) {
				logger.debug("can't get the path by overriding.");
			}
		}
		
		//3将路径、当前Action映射存放到map,用于lookup
		if (path != null) {
			// An action with no path stays unregistered until setPath is called.
			map();
		}
		
	}

	//将路径、当前Action映射存放到map,用于lookup
	private void map() {
		// A second instance claiming a registered path fails with a RuntimeException.
		if (map.containsKey(path)) {
			throw new RuntimeException(path + " has been used for " + map.get(path) + ".");
		} else {
			map.put(path, this);
			logger.info("path[{}] => action[{}]", path, this);
		}
	}

	//设置结果转发路径
	public final void setForward(String forward) {
		this.forward = forward;
	}
	//获取结果转发路径
	public String getForward() {
		return forward;
	}

	//获取自身路径
	public String getPath() {
		return path;
	}
	//注入路径
	public final void setPath(String path) {
		
		//注入path
		logger.debug("try getting the path by injection...");
		if (path == null) {
			// A null path is rejected, since the action could not be looked up without one.
			throw new RuntimeException("The path for " + this + " is required, please set a unique one.");
		} else {
			this.path = path;
		}
		
		//unless this Action holds the path already, map it; map() refuses a path held by another
		if (map.get(path) != this) {
			// An entry under an earlier path is not removed, so a re-pathed action stays under
			// both keys.
			map();
		}
		
	}

	//输出关键字
	public String getOutputKey() {
		return outputKey;
	}

	//设置输出关键字
	public void setOutputKey(String outputKey) {
		this.outputKey = outputKey;
	}

	//节点名
	public String getElementName() {
		return elementName;
	}

	//设置节点名
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	//获取根节点
	public String getRootName() {
		return rootName;
	}

	//设置根节点
	public void setRootName(String rootName) {
		this.rootName = rootName;
	}

	//回调入口
	public abstract T execute(Map<String, Object> params);
}
