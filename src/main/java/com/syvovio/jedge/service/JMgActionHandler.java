/*
 * Action callback interface; trigger-service registrations bind these handlers by key.
 */
package com.syvovio.jedge.service;

import com.syvovio.qlib.intf.QIData;

public interface JMgActionHandler {

	public abstract boolean execHandler(JMgWatcherNode watcherNode, String key, QIData eMsg);
}
