package com.zentezo.commons.rpc.component;

import java.util.Map;

/**
 * What a ComponentServer hands each call to.
 */
public interface ComponentServant {
	/**
	 * @return the call's result, sent back to the client as JSON
	 */
	Object call(String id, String context, String method, Map<String, Object> params);
}
