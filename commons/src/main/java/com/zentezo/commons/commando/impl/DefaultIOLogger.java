/*
 * Writes one info-level line per request: the client host, path, elapsed time, and ok or fail
 * depending on whether an exception was passed, followed by the parameters and the output, each
 * cut to 512 characters.
 */
package com.zentezo.commons.commando.impl;

import com.zentezo.commons.AspireRuntimeException;
import com.zentezo.commons.commando.IOLogger;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultIOLogger implements IOLogger {
	
    private static final Logger logger = LoggerFactory.getLogger(DefaultIOLogger.class);


	@Override
	public void log(final String path, Map<String, Object> params, final AspireRuntimeException exception, final Object output, final long elapsed) {
		String err = "ok";
		if(null != exception)
			err = "fail";
		
		if(null == params) {
		    params = new HashMap<String, Object>();
		}
		String fromHost = (String)params.get("fromHost");
		if(null == fromHost) {
		    fromHost = "-";
		}
		
        StringBuilder sb = new StringBuilder(2048);
        sb.append(fromHost).append(" ");
        sb.append(path).append(" ");
        sb.append(Long.toString(elapsed)).append(" ");
        sb.append(err).append(": ");
		
		// This removes fromHost from the caller's map itself, not from a copy, so the host is not
		// printed a second time in the parameter dump.
		params.remove("fromHost");
		sb.append(getChars(params, 512)).append(" => ");
		sb.append(getChars(output, 512));
        logger.info(sb.toString());
	}
	
	/**
	 * Returns "" for null; otherwise keeps at most max characters, e.g. a 600-character string
	 * with max 512 keeps the first 512 and appends "(more 88 chars ignored)".
	 */
	protected static final String getChars(final Object obj, final int max) {
		if(obj == null)
			return "";
		
		final String str = obj.toString();
		int ignoredChars = str.length() - max;
		if(ignoredChars > 0) {
			return str.substring(0, max) + "(more " + ignoredChars + " chars ignored)";
	        
		} else {
			return str;
	    }
	}

}
