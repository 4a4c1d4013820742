package com.zentezo.interfaceMonitor;

/**
 * Told of every request an action served. The library's caller supplies the implementation.
 */
public interface InterfaceMonitorService {
	/**
	 * @param path the action's path
	 * @param elapsed milliseconds taken
	 * @param success 1 when no error was recorded, else 0
	 */
	void processor(String path, int elapsed, int success);
}
