/*
 * Named event definition that fans each occurrence out to watcher nodes grouped by key. Watchers
 * are added to and removed from per-key lists under one map lock. onEvent delivers to the exact
 * key's list plus the wildcard "@" list, or to every list when no key is given. Each delivery runs
 * on the module's thread pool with its own copied payload.
 */
package com.syvovio.jedge.service;

import com.syvovio.jedge.JMgbusModual;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mgbus模块中事件的定义
 */
public class JMgEvent extends QData {
	public JMgEvent(JMgbusModual module, JMgTriggerService service, String event, QIData def) {
		super(def);
		mModule = module;
		mService = service;
		event_name_ = event;
	}

	/**
	 * computeIfAbsent creates the key's list on first use; a node added twice is stored twice.
	 */
	public void addEventWatcher(String key, JMgWatcherNode w) {
		synchronized (mWatchers) {
			List<JMgWatcherNode> wl = mWatchers.computeIfAbsent(key, k -> new ArrayList<>());
			wl.add(w);
		}
	}

	public String getEventName() {
		return event_name_;
	}

	/**
	 * Only the list under the node's own key is searched; an emptied list is dropped, so onEvent
	 * no longer finds that key.
	 */
	public void removeWatcher(JMgWatcherNode w) {
		String kk = w.getKey();
		synchronized (mWatchers) {
			List<JMgWatcherNode> wl = mWatchers.get(kk);
			if (wl != null) {
				wl.remove(w);
				mModule.exMarkLog(String.format("Watch removed to (%s : %s) ok with id : %s", w.getEvent(), w.getKey(), w.getId()));
				if (wl.isEmpty()) {
					mWatchers.remove(kk);
				}
			}
		}
	}

	public void onEvent(String keyVal, QIData param) {
		mModule.exMarkLog(String.format("Invoking event [%s] with key [%s] : %s ", event_name_,keyVal,param.toJSONString()));

		// A null or empty key goes to the broadcast branch below.
		if (keyVal != null && !keyVal.isEmpty()) {
			List<String> kl = new ArrayList<>();
			kl.add(keyVal);
			// Example: key "dev1" gives ["dev1", "@"], so wildcard watchers fire too; a key of "@"
			// itself is not added twice.
			if (!keyVal.equals("@"))
				kl.add("@");
			for (String k : kl) {
				synchronized (mWatchers) {
					List<JMgWatcherNode> wl = mWatchers.get(k);
					if (wl == null)
						continue;

					for (JMgWatcherNode w : wl) {
						// Each submitted action gets a separately copied payload, and the copy is
						// made while the lock is held.
						QIData tmp = new QData();
						tmp.copyData(param);
						mModule.submitThread(() -> w.doActions(this, keyVal, tmp));
					}
				}
			}
		} else {
			synchronized (mWatchers) {
				for (List<JMgWatcherNode> wl : mWatchers.values()) {
					for (JMgWatcherNode w : wl) {
						QIData tmp = new QData();
						tmp.copyData(param);
						// Broadcast reaches every registered key, but passes "@" as the key value.
						mModule.submitThread(() -> w.doActions(this, "@", tmp));
					}
				}
			}
		}
	}

	protected JMgbusModual mModule;
	protected JMgTriggerService mService;
	protected String event_name_;
	/**
	 * Maps each key to its watcher list; every method here guards it with its own monitor.
	 */
	protected final Map<String, List<JMgWatcherNode>> mWatchers = new HashMap<>();
}
