package com.zentezo.commons;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The error catalogue. Each entry is a template whose errorCode is its own name; throw a clone of
 * it, never the template itself.
 */
public final class Errors {
	public static final AspireRuntimeException E100 = new AspireRuntimeException("E100", "bad request parameters");
	public static final AspireRuntimeException E102 = new AspireRuntimeException("E102", "JSON parse failure");
	public static final AspireRuntimeException E108 = new AspireRuntimeException("E108", "unsupported parameter type");
	public static final AspireRuntimeException E109 = new AspireRuntimeException("E109", "XML parse failure");
	public static final AspireRuntimeException E110 = new AspireRuntimeException("E110", "path or action not found");
	public static final AspireRuntimeException E113 = new AspireRuntimeException("E113", "request refused by preprocessor");
	public static final AspireRuntimeException E119 = new AspireRuntimeException("E119", "FTP listing failed");
	public static final AspireRuntimeException E120 = new AspireRuntimeException("E120", "FTP connect failed");
	public static final AspireRuntimeException E121 = new AspireRuntimeException("E121", "FTP close failed");
	public static final AspireRuntimeException E719 = new AspireRuntimeException("E719", "rpc method not found");
	/** Anything thrown that is not an AspireRuntimeException. */
	public static final AspireRuntimeException E999 = new AspireRuntimeException("E999", "unexpected error");

	private Errors() {
	}

	/**
	 * A fresh copy of the template with the cause text set.
	 */
	public static AspireRuntimeException clone(AspireRuntimeException template, String cause) {
		return template.clone().setErrorCause(cause);
	}

	/**
	 * A fresh copy of the template with the cause and its text set.
	 */
	public static AspireRuntimeException clone(AspireRuntimeException template, Throwable cause) {
		return template.clone().setCause(cause);
	}

	/**
	 * An AspireRuntimeException as it is; anything else wrapped in a clone of E999.
	 */
	public static AspireRuntimeException valueOf(Throwable t) {
		if (t instanceof AspireRuntimeException) {
			return (AspireRuntimeException) t;
		}
		return clone(E999, t);
	}

	/**
	 * The fields of the error, in the order errorSn, errorCode, errorMsg, errorCause, errorAction.
	 */
	public static Map<String, Object> toMap(AspireRuntimeException are) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("errorSn", are.getErrorSn());
		m.put("errorCode", are.getErrorCode());
		m.put("errorMsg", are.getErrorMsg());
		m.put("errorCause", are.getErrorCause());
		m.put("errorAction", are.getErrorAction());
		return m;
	}
}
