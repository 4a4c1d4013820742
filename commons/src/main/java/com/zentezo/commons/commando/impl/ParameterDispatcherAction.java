/*
 * Action that forwards a request to another registered action chosen by a parameter value. execute
 * looks up the action named by the pathParam parameter in AbstractAction's registry, records it
 * for the current thread and runs it. The getter overrides then report that action's settings on
 * the same thread, and fall back to this action's own settings before any dispatch has happened
 * there.
 */
package com.zentezo.commons.commando.impl;

import com.zentezo.commons.Errors;
import com.zentezo.commons.commando.AbstractAction;
import com.zentezo.commons.commando.ExceptionHandler;
import com.zentezo.commons.commando.IOLogger;
import com.zentezo.commons.commando.Preprocessor;

import java.util.Map;

public class ParameterDispatcherAction extends AbstractAction<Object> {

	private String pathParam;

	/**
	 * Per-thread so that concurrent requests going through this shared instance each see their own
	 * target; execute sets it and nothing here clears it.
	 */
	private ThreadLocal<AbstractAction> currAction = new ThreadLocal<AbstractAction>();

	@Override
	public Object execute(Map<String, Object> params) {
		// A missing parameter and an unregistered path both end in an Errors.E110 clone whose
		// message names pathParam and the value looked up.
		String truePath = (String) params.get(pathParam);
		if (null != truePath) {
			AbstractAction aa = AbstractAction.getActions().get(truePath);
			if (null != aa) {
				currAction.set(aa);
				return aa.execute(params);
			}
		}
		String cause = "参数pathParam[" + pathParam + ":" + truePath + "]对应action未找到";
		throw Errors.clone(Errors.E110, cause);
	}

	@Override
	public String getOutputKey() {
		AbstractAction aa = currAction.get();
		return (null != aa) ? aa.getOutputKey() : super.getOutputKey();
	}

	@Override
	public String getForward() {
		AbstractAction aa = currAction.get();
		return (null != aa) ? aa.getForward() : super.getForward();
	}

	@Override
	public String getRootName() {
		AbstractAction aa = currAction.get();
		return (null != aa) ? aa.getRootName() : super.getRootName();
	}

	@Override
	public String getElementName() {
		AbstractAction aa = currAction.get();
		return (null != aa) ? aa.getElementName() : super.getElementName();
	}

	@Override
	public String getPath() {

		// Field initializers run after the superclass constructor, so currAction can still be null
		// if this override is called during construction.
		if (null == currAction) {
			return super.getPath();
		}
		AbstractAction aa = currAction.get();
		return (null != aa) ? aa.getPath() : super.getPath();
	}

	@Override
	public IOLogger getIoLogger() {
		AbstractAction aa = currAction.get();
		return (null != aa) ? aa.getIoLogger() : super.getIoLogger();
	}

	@Override
	public Preprocessor getPreprocessor() {
		AbstractAction aa = currAction.get();
		return (null != aa) ? aa.getPreprocessor() : super.getPreprocessor();
	}

	@Override
	public ExceptionHandler getExceptionHandler() {
		AbstractAction aa = currAction.get();
		return (null != aa) ? aa.getExceptionHandler() : super
				.getExceptionHandler();
	}

	public String getPathParam() {
		return pathParam;
	}

	public void setPathParam(String pathParam) {
		this.pathParam = pathParam;
	}

}
