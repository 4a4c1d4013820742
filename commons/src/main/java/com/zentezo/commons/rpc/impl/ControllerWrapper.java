/*
 * Decorates another Controller so it reports a caller-chosen context string, while action
 * registration, filter, error handler, logger setup and execution all go straight to the wrapped
 * instance. The dispatchers use it to reuse a registered controller under a context that has none
 * of its own.
 */
package com.zentezo.commons.rpc.impl;

import com.zentezo.commons.rpc.Controller;
import com.zentezo.commons.rpc.ErrorHandler;
import com.zentezo.commons.rpc.RpcContext;
import com.zentezo.commons.rpc.RpcFilter;
import com.zentezo.commons.rpc.RpcLogger;

public class ControllerWrapper implements Controller {
	private String context;	
	private Controller inner;
	
	public ControllerWrapper(String context,Controller instance){
		this.context = context;
		this.inner = instance;
	}

	@Override
	public String getContext() {
		return context;
	}

	@Override
	public void addActions(Object obj) {
		this.inner.addActions(obj);
	}

	@Override
	public void removeActions(Class clz) {
		this.inner.removeActions(clz);
	}

	@Override
	public void setRpcFilter(RpcFilter filter) {
		this.inner.setRpcFilter(filter);
	}

	@Override
	public void setErrorHandler(ErrorHandler handler) {
		this.inner.setErrorHandler(handler);
	}

	@Override
	public void setRpcLogger(RpcLogger logger) {
		this.inner.setRpcLogger(logger);
	}

	@Override
	public boolean exe(RpcContext rc) {
		return inner.exe(rc);
	}

}
