/*
 * Client-side watcher that asks another module to watch an event for this module and relays the
 * callbacks that come back. watchEvent builds the request in msg_ and posts it. postWatchMessage
 * and postRemoveMessage send that request on the module's thread pool. A new watcher id from a
 * reply is recorded in msg_ and registers this object with the service under that id.
 * refreshWatcher is called repeatedly: it counts ttl_ down and reposts at zero, which renews the
 * watch or retries after a failure. releaseWatcher stops later posts and drops all callbacks.
 */
package com.syvovio.jedge.service;

import com.syvovio.jedge.JMgbusModual;
import com.syvovio.jedge.JMgbusService;
import com.syvovio.jedge.JMgbusUtil;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * MgEventWatcher : 向其他模块发送watch消息并接收事件回调的watcher功能的封装实现.
 */

public class JMgEventWatcher {

	/**
	 * Colon-joined identity; for example mod "a", event "ev", key "k" and callback "_ecb" give
	 * "a:ev:k:_ecb".
	 */
	public static String makeWatcherKey(String mod, String event, String key, String cbMethod) {
		return mod + ":" + event + ":" + key + ":" + cbMethod;
	}

	public static String makeWatcherKey(String mod, String event, String key) {
		return makeWatcherKey(mod, event, key, "_ecb");
	}

	/**
	 * Sets the key to the wildcard "@" and the callback to "_ecb".
	 */
	public static String makeWatcherKey(String mod, String event) {
		return makeWatcherKey(mod, event, "@", "_ecb");
	}

	public JMgEventWatcher(JMgbusModual module, JMgbusService service, String wkey) {
		mModule = module;
		mService = service;
		mWatcherKey = wkey;
	}

	/**
	 * Clearing msg_ first discards every field of a previous request. The key returned is the one
	 * given at construction, not one built from these arguments.
	 */
	public String watchEvent(String mod, String event, String key, String cburi) {
		msg_.clear();

		module_ = mod;

		msg_.putString("_cb", cburi);
		// Without a key, the "_k" field is left out entirely.
		if (key != null && !key.isEmpty())
			msg_.putString("_k", key);

		msg_.putString("_e", event);

		postWatchMessage();

		return mWatcherKey;
	}

	public void appendCallbackHandler(JMgEventWatcherCallback cb) {
		synchronized (mCallbackLists) {
			mCallbackLists.add(cb);
		}
	}

	/**
	 * Runs the callbacks in insertion order on the caller's thread while holding the list lock, so
	 * a blocking callback also delays appends and releases.
	 */
	public void onEventWatchCallback(QIData cbMsg) {
		synchronized (mCallbackLists) {
			for (JMgEventWatcherCallback cb : mCallbackLists) {
				cb.OnEventWatcherCallback(cbMsg);
			}
		}
	}

	public boolean refreshWatcher() {
		// This is a post-decrement: with ttl_ at 120, the repost happens on the 121st call, and
		// ttl_ stays at -1 until the async reply sets it to 120 or 10.
		if (ttl_-- == 0) {
			postWatchMessage();
		}

		return true;
	}

	public void releaseWatcher() {
		// Tasks that are already queued check this flag before sending, so they become no-ops.
		mQuit = true;

		synchronized (mCallbackLists) {
			mCallbackLists.clear();
		}
	}

	public void postRemoveMessage() {
		mModule.getThreadPool().submit(() -> {
			if (mQuit)
				return;

			QIData resp = mService.postServiceRequest(module_, "/@t/remove", msg_);
			// On success the id becomes -1 and ttl_ becomes 0, so the next refreshWatcher call
			// posts a watch request again.
			if (resp != null && resp.getInteger("code") == 200) {
				mModule.printClientLog(String.format(Locale.CHINA, "Event watcher removed from (%s : %s) ok with id %d", module_, mWatcherKey, watcher_id_));
				watcher_id_ = -1;
				ttl_ = 0;
				return;
			} else
				mModule.printClientLog(String.format(Locale.CHINA, "Fail to post remove watch message to %s : %s", module_, resp != null ? resp.getString("msg") : ""));
		});
	}

	public void postWatchMessage() {
		mModule.getThreadPool().submit(() -> {
			if (mQuit)
				return;

			QIData resp = mService.postServiceRequest(module_, "/@t/watch", msg_);
			if (resp != null && resp.getInteger("code") == 200) {
				watcher_id_ = JMgbusUtil.GetWatcherId(resp);
				// A 200 reply whose id is negative is handled like a failure and schedules a retry
				// after 10 refresh calls.
				if (watcher_id_ > -1) {
					ttl_ = ival_watcher_refresh_ttl_;
					// If msg_ already carries this id, the post renewed an existing watch, so the
					// watcher is not indexed again.
					if (JMgbusUtil.GetWatcherId(msg_) == watcher_id_) {
						mModule.printClientLog(String.format(Locale.CHINA, "Refreshed event watcher to (%s : %s) ok with id %d", module_, mWatcherKey, watcher_id_));
						return;
					}

					// For a new id, storing it in msg_ makes later refresh and remove requests
					// carry it; the watcher is then indexed by that id.
					JMgbusUtil.SetWatcherId(msg_, watcher_id_);
					mModule.printClientLog(String.format(Locale.CHINA, "Add event watcher to (%s : %s) ok with id %d", module_, mWatcherKey, watcher_id_));
					mService.addWatcherIndexPool(watcher_id_, this);
				} else {
					ttl_ = ival_watcher_relink_ttl_;
				}
			} else {
				mModule.printClientLog(String.format(Locale.CHINA, "Fail to post refresh watch message to %s : %s", module_, resp != null ? resp.getString("msg") : ""));
				// A missing reply or a non-200 code also waits the short relink interval.
				ttl_ = ival_watcher_relink_ttl_;
			}
		});
	}

	public int getWatcherId() {
		return watcher_id_;
	}

	public String getWatcherKey() {
		return mWatcherKey;
	}

	protected int mWatcherId;
	protected String mWatcherKey;

	protected final List<JMgEventWatcherCallback> mCallbackLists = new ArrayList<>();

	/**
	 * 负责监听服务端发送的操作结果的接口
	 */
	public interface JMgEventWatcherCallback {
		/**
		 * @brief 负责处理OnEventWatcherCallback收到的消息
		 */
		public abstract void OnEventWatcherCallback(QIData cbMsg);
	}

	// ttl values are counted in refreshWatcher() calls
	static short ival_watcher_relink_ttl_ = 10;
	/**
	 * Interval before renewing after a successful watch; the relink value 10 is the retry interval
	 * after a failure.
	 */
	static short ival_watcher_refresh_ttl_ = 120;
	static short ival_watcher_timeout_ttl_ = 200;

	private final JMgbusModual mModule;
	private final JMgbusService mService;
	/**
	 * Starts at the refresh interval, so the first automatic repost comes only after 121
	 * refreshWatcher calls unless a reply resets it.
	 */
	private int ttl_ = ival_watcher_refresh_ttl_;
	private int watcher_id_;
	private boolean mQuit = false;
	/**
	 * The one request body reused by the watch, refresh and remove posts.
	 */
	private final QIData msg_ = new QData();
	private String module_;
}
