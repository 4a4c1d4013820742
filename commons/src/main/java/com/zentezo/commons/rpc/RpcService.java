/*
 * Registry of Controller objects keyed by their context string, with create, add, lookup and
 * remove operations.
 */
package com.zentezo.commons.rpc;

/**
 * <pre>
 * 	out接口
 * </pre>
 *
 */
public interface RpcService {
	Controller newController(String context);

	void addController(Controller controller);

	Controller getController(String context);

	Controller removeController(String context);
}
