/*
 * Routes RPC calls by name to annotated methods on registered beans and runs them through
 * reflection. addActions reads a bean class marked RpcBean. It maps each name from its public
 * RpcMethod methods to the bean and method in meta. It also records those names per class in
 * regMethods so removeActions can drop them. exe looks up the call's method name and runs the
 * filter's precall. It publishes the context through RpcContexts while the method is invoked with
 * no arguments, then runs postcall. Failures go to the error handler, and each matched call is
 * passed to the RPC logger.
 */
package com.zentezo.commons.rpc.impl;

import com.zentezo.commons.AspireRuntimeException;
import com.zentezo.commons.rpc.Controller;
import com.zentezo.commons.rpc.ErrorHandler;
import com.zentezo.commons.rpc.RpcBean;
import com.zentezo.commons.rpc.RpcContext;
import com.zentezo.commons.rpc.RpcContexts;
import com.zentezo.commons.rpc.RpcFilter;
import com.zentezo.commons.rpc.RpcLogger;
import com.zentezo.commons.rpc.RpcMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rpc分发器，接收rpc请求并分发到相应的rpc操作（默认上下文根为:/）
 * 
 *          <pre>
 *  当有客户端Rpc请求时，Controller会根据rpc的bean类中标记的@RpcMethod去查找具体的请求处理类与方法，之后反射；
 * </pre>
 */
public class RpcControllerImpl implements Controller {
	private static Logger logger = LoggerFactory.getLogger(RpcControllerImpl.class);

	/**
	 * Shared empty argument array: every registered method is invoked with no arguments, so one
	 * that declares parameters fails at invoke with IllegalArgumentException, which exe passes to
	 * the error handler.
	 */
	private Object[] defaultArgs = new Object[0];
	/**
	 * Name-to-target map read on each exe; registering a name again replaces the earlier entry.
	 */
	private Map<String, MethodMeta> meta = new ConcurrentHashMap<String, MethodMeta>(1024, 0.9f, 128);
	/**
	 * Names registered per bean class, kept so removeActions can delete exactly those names from
	 * meta.
	 */
	private Map<Class, Set<String>> regMethods = new HashMap<Class, Set<String>>();

	private ErrorHandler eh = new DefaultRpcErrorHandler();// 异常处理
	private RpcLogger log = new DefaultRpcLogger();// 日志
	private RpcFilter filter = new DefaultRpcFilter();

	/** 上下文根 */
	private String context = "/";

	public void setActionsList(List objs) {
		if (objs == null) {
			return;
		}
		for (Object o : objs) {
			addActions(o);
		}

	}

	public void setActionsBean(Object obj) {
		addActions(obj);
	}

	@Override
	public void addActions(Object obj) {
		if (obj == null) {
			return;
		}
		try {
			// Objects whose class lacks RpcBean are ignored silently.
			RpcBean rpcBean = obj.getClass().getAnnotation(RpcBean.class);
			if (rpcBean == null) {
				return;
			}
			Set<String> mset = this.regMethods.get(obj.getClass());
			if (mset == null) {
				mset = new HashSet<String>();
				this.regMethods.put(obj.getClass(), mset);
			}
			// getMethods returns public methods including inherited ones, so annotated public
			// methods of superclasses are registered too.
			Method[] publicMethods = obj.getClass().getMethods();
			if (publicMethods != null) {
				for (Method method : publicMethods) {
					RpcMethod rpcMethod = method.getAnnotation(RpcMethod.class);
					if (rpcMethod == null) {
						continue;
					}
					MethodMeta mm = new MethodMeta();
					mm.bean = obj;
					mm.method = method;

					// One method may be reachable under several names; each name maps to the same
					// MethodMeta.
					for (String uri : rpcMethod.value()) {
						this.meta.put(uri, mm);
						mset.add(uri);
					}
				}

			}

		} catch (Exception ex) {
			// 注册操作类时出现异常，只简单输出异常堆栈信息在控制台
			ex.printStackTrace();
		}
	}

	/***
	 * 去除某一操作类本身，即清除该操作类注册的所有请求操作
	 */
	@Override
	public void removeActions(Class c) {
		// Removing the class entry first means a second call for the same class finds null and
		// does nothing.
		Set<String> mset = this.regMethods.remove(c);
		if (mset == null) {
			return;
		}
		for (String m : mset) {
			this.meta.remove(m);
		}

	}

	@Override
	public void setErrorHandler(ErrorHandler handler) {
		if (handler != null) {
			this.eh = handler;
		}
	}

	@Override
	public void setRpcLogger(RpcLogger logger) {
		if (logger != null) {
			this.log = logger;
		}

	}

	@Override
	public void setRpcFilter(RpcFilter rf) {
		if (rf != null) {
			this.filter = rf;
		}

	}

	@Override
	public boolean exe(RpcContext rc) {
		if (rc == null) {
			return false;
		}
		// An unknown name returns false without calling the filter, error handler or logger.
		MethodMeta mm = this.meta.get(rc.getMethod());
		boolean haveToExe = (mm != null);
		if (haveToExe) {
			Throwable error = null;
			try {
				// If precall returns false the method is not invoked, error stays null, the logger
				// records the call as ok, and exe still returns true.
				if (this.filter.precall(rc)) {
					// The context is visible through RpcContexts only during invoke and postcall;
					// the finally block clears it even when invoke throws.
					RpcContexts.setContext(rc);
					mm.method.invoke(mm.bean, this.defaultArgs);
					this.filter.postcall(rc);
				} else {
					logger.info("preprocess fail with rpc-context:{}", rc);
				}
			} catch (Throwable thr) {
				logger.error("========>", thr);
				error = thr;
				// An InvocationTargetException comes from reflection, and its cause is what the
				// target method threw; any other throwable, such as one from the filter, is handled
				// as it is.
				if (thr instanceof AspireRuntimeException) {
					this.eh.handle(rc, thr);
				} else {
					Throwable cause = thr instanceof InvocationTargetException ? thr.getCause() : thr;
					this.eh.handle(rc, cause);
				}
			} finally {
				RpcContexts.setContext(null);
			}
			// Logging runs after the context is cleared, and its exceptions are only warned so
			// they never change the return value.
			try {
				// 日志
				this.log.log(rc, error);
			} catch (Exception ex) {
				logger.warn("rpc-log error", ex);
			}
		}

		// True means a method was registered for the name, not that the call succeeded.
		return haveToExe;
	}

	@Override
	public String getContext() {
		return this.context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	private class MethodMeta {
		private Object bean = null;
		private Method method = null;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(120);
			sb.append("\n@MethodMeta {");
			sb.append(",\n method: ").append(method.getName());
			sb.append(",\n bean: ").append(bean);
			sb.append("\n }");
			return sb.toString();
		}
	}

	private class DefaultRpcLogger implements RpcLogger {

		@Override
		public void log(RpcContext rc, Throwable ex) {
			String err = "ok";
			if (ex != null) {
				err = "fail";
			}
			Map<String, Object> params = rc.params();
			String fromHost = rc.getFromIp();
			if (fromHost == null) {
				fromHost = "-";
			}
			// Builds one line as "host method elapsed status: params => result", e.g. "- user.get
			// 12 ok: {id=5} => ..." when fromIp is null.
			StringBuilder sb = new StringBuilder(2048);
			// 每个日志都是一行，每个小关键点之间用空格隔开
			sb.append(fromHost).append(" ");
			sb.append(rc.getMethod()).append(" ");
			sb.append(Long.toString(rc.getElapsed())).append(" ");
			sb.append(err).append(": ");
			sb.append(getChars(params, 512)).append(" => ");
			sb.append(getChars(rc.getResult(), 512));
			logger.info(sb.toString());
		}

		/***
		 * 截断过长的文本，超出max的部分以忽略字符数的提示代替
		 */
		private String getChars(Object chars, int max) {
			if (chars == null) {
				return "";
			}
			String text = chars.toString();
			// Example: a 600-char text with max 512 gives 88, so the first 512 chars plus "(more
			// 88 chars ignored)" are returned; 512 chars or fewer come back unchanged.
			int ignoredChars = text.length() - max;
			if (ignoredChars > 0) {
				return text.substring(0, max) + "(more " + ignoredChars + " chars ignored)";
			}
			return text;
		}

	}

	private class DefaultRpcFilter implements RpcFilter {

		@Override
		public boolean precall(RpcContext rc) {
			// The default filter accepts every call.
			return true;
		}

		@Override
		public void postcall(RpcContext rc) {
		}

	}

}
