/*
 * Base for a named service inside a module that receives bus requests, dispatches them to handlers
 * by method name, and sends messages, requests and event subscriptions to other modules. The
 * constructor binds the shared "_ecb" callback route and every annotated method, and
 * handleMgbusService later looks them up in mHandlers. Event watchers are kept twice: by watcher
 * key in mEventWatchers and by numeric id in mIdWatchers, which _ecb uses to route incoming event
 * callbacks. onServiceStart starts a one-second refresh timer that drops watchers that fail to
 * refresh, and onServiceStop cancels it and removes every watcher.
 */
package com.syvovio.jedge;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.jedge.service.JMgConfigService;
import com.syvovio.jedge.service.JMgEventWatcher;
import com.syvovio.jedge.service.JMgTriggerManagerOperator;
import com.syvovio.jedge.service.JMgTriggerService;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.QDataList;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.sync.SystemUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class JMgbusService implements JMgTriggerManagerOperator {

	protected JMgbusModual module;
	/**
	 * Handlers keyed by method name; every access is synchronized on the map itself, since the
	 * timer and bus threads can reach it concurrently.
	 */
	protected final Map<String, JMgbusMessageHandler> mHandlers = new HashMap<>();
	private String mName = "";
	/**
	 * Watchers keyed by the string from JMgEventWatcher.makeWatcherKey; mIdWatchers holds the same
	 * watchers keyed by the string form of their id.
	 */
	protected final Map<String, JMgEventWatcher> mEventWatchers = new HashMap<>();
	protected final Map<String, JMgEventWatcher> mIdWatchers = new HashMap<>();
	protected boolean mQuit = false;
	protected Timer mTimer = null;
	
	/**
	 * When true, the "~c" entry is stripped from incoming messages before a handler sees them.
	 */
	protected boolean auto_remove_call_info = true;

	public JMgbusService(JMgbusModual holder) {
		module = holder;

        bindHandler("_ecb", this::_ecb);
		// Runs during construction, so subclass fields are not yet set, but the bound lambdas only
		// use the instance when a request arrives.
		autoBindMethodHandlers();
	}

	protected void autoBindMethodHandlers() {
		Class<?> postClass = this.getClass();
		
		// Walks from the runtime class up through each superclass that is still a JMgbusService,
		// so annotated methods declared in subclasses and in this class are all bound.
		while (JMgbusService.class.isAssignableFrom(postClass)) {
			Method methods[] = postClass.getDeclaredMethods();

			for (Method m : methods) {
				MgbusApi a = m.getAnnotation(MgbusApi.class);
				if (a == null) {
					continue;
				}

				Class<?> r = m.getReturnType();
				Class<?>[] pm = m.getParameterTypes();
				// Only methods shaped like a handler qualify, taking one QIData-compatible
				// argument and returning a QIData-compatible value; annotated methods with any
				// other shape are skipped silently.
				if (QIData.class.isAssignableFrom(r) && (pm.length == 1) && QIData.class.isAssignableFrom(pm[0])) {
					bindHandler(m.getName(), request -> {
						try {
							return (QIData) m.invoke(JMgbusService.this, request);
						} catch (IllegalAccessException | InvocationTargetException e) {
							e.printStackTrace();
						}

						// Reached only when reflection throws, so the caller gets a 504 result
						// instead of an exception.
						return JMgbusUtil.MgbusResult(504, "Inner exceptions");
					});
				}
			}
			
			postClass = postClass.getSuperclass();
		}
	}

	protected void prepareMgbusHandlers() {
	}

	/**
	 * A null message is replaced by an empty QData; the uri, target module, source module and
	 * source channel are stamped on it before it is posted.
	 */
	public void postServiceMessage(String mod, String uri, QIData msg) {
		if (msg == null) {
			msg = new QData();
		}

		JMgbusUtil.setMgbusMessageUri(msg, uri);
		JMgbusUtil.SetMgModTarget(msg, mod);
		JMgbusUtil.SetMgModSource(msg, module.getName());
		JMgbusUtil.SetMgChnSource(msg, getName());

		module.postMgbusMessage(mod, uri, msg.asJsonObject());
	}

	public JSONObject handleMgbusService(String uri, JSONObject msg) {
		// Takes the method segment of the uri, the form the watch methods build as /name/method;
		// an empty segment falls through to the unhandled result.
		String method = StringUtils.getSubStrAfter(uri, '/', 2);

		if (!method.isEmpty()) {
			JMgbusMessageHandler handler;

			synchronized (mHandlers) {
				handler = mHandlers.get(method);
			}

			if (handler != null) {
				if(auto_remove_call_info) {
					msg.remove("~c");
				}
				QIData result = handler.handleMessage(new QData(msg));
				// A handler returning null counts as success and yields a 200 "<method> ok"
				// result; _ecb relies on this.
				return result == null ? JMgbusUtil.RequestResult(200, String.format("%s ok", method))
						: result.asJsonObject();
			}
		}

		return JESocketUtil.UnhandledResult(String.format("%s:%s", module.getName(), mName));
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	@Override
	public JMgTriggerService getTriggerService() {
		// Returns null when the module has no "@t" service or it is not a trigger service.
		JMgbusService svc = module.findService("@t");
		if (svc instanceof JMgTriggerService) {
			return (JMgTriggerService) svc;
		} else {
			return null;
		}
	}

	public QIData postServiceRequest(String mod, String uri, QIData msg) {
		JSONObject resp = module.postMgbusRequest(mod, uri, msg.asJsonObject());

		if (resp == null) {
			// A null response from the module becomes a 504 result, so callers can always test the
			// returned data.
			return JMgbusUtil.MgbusResult(504, "fail to post mgbus request");
		}

		return new QData(resp);
	}

	protected void bindHandler(String uri, JMgbusMessageHandler handler) {
		// Null handlers and null or empty uris are ignored; binding an existing uri replaces the
		// earlier handler.
		if ((handler == null) || (uri == null) || uri.isEmpty()) {
			return;
		}

		synchronized (mHandlers) {
			mHandlers.put(uri, handler);
		}
	}

	protected void bindHandler(JMgbusMessageHandler handler) {
		if (handler == null) {
			return;
		}

		synchronized (mHandlers) {
			mHandlers.put(handler.toString(), handler);
		}
	}

	public String watchServiceEvent(String mod, String event, String cbMethod, String key) {
		String cburi = String.format("/%s/%s", getName(), cbMethod);
		// Reuses the watcher for the same module, event, key and callback method if one exists,
		// otherwise creates and registers it.
		JMgEventWatcher watcher = getEventWatcher(mod, event, key, cbMethod);

		return watcher.watchEvent(mod, event, key, cburi);
	}

	public String watchServiceEvent(String mod, String event, String cbMethod) {
		String cburi = String.format("/%s/%s", getName(), cbMethod);
		// "@" stands in as the key when none is given.
		JMgEventWatcher watcher = getEventWatcher(mod, event, "@", cbMethod);

		return watcher.watchEvent(mod, event, "@", cburi);
	}

	public String watchServiceEvent(String mod, String event, JMgEventWatcher.JMgEventWatcherCallback cb, String key) {
		// All callback-object subscriptions share the "_ecb" route, so repeated calls for the same
		// module, event and key append callbacks to one watcher.
		JMgEventWatcher watcher = getEventWatcher(mod, event, key, "_ecb");
		watcher.appendCallbackHandler(cb);

		return watcher.watchEvent(mod, event, key, String.format("/%s/_ecb", getName()));
	}

	public String watchServiceEvent(String mod, String event, JMgEventWatcher.JMgEventWatcherCallback cb) {
		JMgEventWatcher watcher = getEventWatcher(mod, event, "@", "_ecb");
		watcher.appendCallbackHandler(cb);

		return watcher.watchEvent(mod, event, "@", String.format("/%s/_ecb", getName()));
	}

	public String watchMgbusEvent(String event, String key, String cbMethod) {
		// Shorthand that targets the "mgs" module.
		return watchServiceEvent("mgs", event, cbMethod, key);
	}

	public String watchMgbusEvent(String event, String key, JMgEventWatcher.JMgEventWatcherCallback cb) {
		return watchServiceEvent("mgs", event, cb, key);
	}

	public void addWatcherIndexPool(int wid, JMgEventWatcher watcher) {
		synchronized (mIdWatchers) {
			mIdWatchers.put(String.valueOf(wid), watcher);
		}
	}

	public void rewatchAllWatchers() {
		synchronized (mEventWatchers) {
			for (JMgEventWatcher w : mEventWatchers.values()) {
				w.postWatchMessage();
			}
		}
	}

	/**
	 * Takes mIdWatchers while holding mEventWatchers; any other code locking both must keep this
	 * order.
	 */
	protected void emptyWatchers() {
		synchronized (mEventWatchers) {
			for (JMgEventWatcher w : mEventWatchers.values()) {
				w.postRemoveMessage();

				w.releaseWatcher();
				synchronized (mIdWatchers) {
					mIdWatchers.remove(String.valueOf(w.getWatcherId()));
				}
			}

			mEventWatchers.clear();
		}
	}

	protected void clearWatcherByKey(String watcherKey) {
		JMgEventWatcher w;
		synchronized (mEventWatchers) {
			// Removes under the map lock but notifies the watcher and updates the id pool after
			// releasing it.
			w = mEventWatchers.remove(watcherKey);
		}
		if (w != null) {
			w.postRemoveMessage();
			synchronized (mIdWatchers) {
				mIdWatchers.remove(String.valueOf(w.getWatcherId()));
			}
		}
	}

	protected void clearWatcherByKey(String module, String event) {
		clearWatcherByKey(JMgEventWatcher.makeWatcherKey(module, event));
	}

	protected void clearWatcherByKey(String module, String event, String key) {
		clearWatcherByKey(JMgEventWatcher.makeWatcherKey(module, event, key));
	}

	protected void clearWatcherByKey(String module, String event, String key, String cbUri) {
		clearWatcherByKey(JMgEventWatcher.makeWatcherKey(module, event, key, cbUri));
	}

	private JMgEventWatcher getEventWatcher(String mod, String event, String key, String cbMethod) {
		String wkey = JMgEventWatcher.makeWatcherKey(mod, event, key, cbMethod);
		JMgEventWatcher watcher;

		synchronized (mEventWatchers) {
			watcher = mEventWatchers.get(wkey);

			if (watcher == null) {
				watcher = new JMgEventWatcher(module, this, wkey);
				mEventWatchers.put(wkey, watcher);
			}
		}

		return watcher;
	}

	public void clearEventWatcher(String watcherKey) {
		clearWatcherByKey(watcherKey);
	}

	public void clearEventWatcher(String module, String event, String callBack, String key) {
		// getEventWatcher creates a watcher when none exists, so the lookup always yields one,
		// which is then removed.
		JMgEventWatcher watcher = getEventWatcher(module, event, key, callBack);
		if (watcher != null) {
			clearWatcherByKey(watcher.getWatcherKey());
		}
	}

	public void clearMgbusEventWatcher(String event, String callBack, String key) {
		clearEventWatcher("mgs", event, callBack, key);
	}

	public void onServiceStart() {
		startWatcherCheck();
	}
	
	private void startWatcherCheck() {
		mTimer = new Timer();
		// Runs every second after a one-second delay, and does nothing once mQuit is set.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(mQuit)
					return;
				
				// Keys are collected first and removed after the loop, because removing from
				// mEventWatchers while iterating its values would break the iteration.
				List<String> keys = new ArrayList<>();
				synchronized(mEventWatchers) {
					for(JMgEventWatcher w: mEventWatchers.values()) {
						if(!w.refreshWatcher()) {
							keys.add(w.getWatcherKey());
						}
					}
				}
				
				for (String wkey: keys) {
					clearEventWatcher(wkey);
				}
			}}, 1000, 1000);
	}

	public void onServiceStop() {
		stopWatcherCheck();
	}
	
	private void stopWatcherCheck() {
		// mQuit stops a timer run that is already queued; emptyWatchers then posts a remove
		// message for each watcher and clears both maps.
		mQuit = true;
		if(mTimer != null)  {
			mTimer.cancel();
		}
		
		emptyWatchers();
	}

	public QIData _ecb(QIData cbMsg) {
		// Ids of zero or below are logged as invalid messages and dropped.
		int id = JMgbusUtil.GetWatcherId(cbMsg);
		if (id > 0) {
			JMgEventWatcher w = null;
			// Tries the id pool up to three times with 50 ms waits, so a callback that arrives
			// before its watcher's id is pooled still reaches it; if the watcher never appears,
			// the message is dropped without a log.
			for (int tryCnt = 0; tryCnt < 3; ++tryCnt) {
				synchronized (mIdWatchers) {
					w = mIdWatchers.get(String.valueOf(id));
				}
				if (w != null) {
					w.onEventWatchCallback(cbMsg);
					break;
				}
				else {
					SystemUtils.tryWait(50);
				}
			}
		}
		else {
			module.warnLog(String.format("Invalid event callback message : %s", cbMsg.toJSONString()));
		}

		return null;
	}

	public boolean checkModuleFunction(String module, String functionName) {
		// True only if the target module's "@c" service reports an ok result for checkFunction
		// with the given name.
		QIData re = postServiceRequest(module, "/@c/checkFunction", new QData().putString("func", functionName));
		return JMgbusUtil.isMgbusResultOk(re);
	}

	public boolean checkServiceEvent(String target, String service, String event) {
		QIData re = postServiceRequest(target, String.format("/%s/checkEvent", service),
				new QData().putString("key", event));
		return JMgbusUtil.isMgbusResultOk(re);
	}

	public boolean checkServicecheckHandler(String target, String service, String event) {
		QIData re = postServiceRequest(target, String.format("/%s/checkHandler", service),
				new QData().putString("key", event));
		return JMgbusUtil.isMgbusResultOk(re);
	}

	@MgbusApi
	public QIData qh(QIData eMsg) {
		QDataList dl = new QDataList();

		synchronized (mHandlers) {
			for (String h : mHandlers.keySet()) {
				dl.asJsonArray().add(h);
			}
		}

		return new QData(JMgbusUtil.RequestResult(200, "ok")).put("param", dl.asJson());
	}

	@MgbusApi
	public QIData qe(QIData eMsg) {
		QDataList dl = new QDataList();

		for (String veKey : getEventKeys()) {
			dl.asJsonArray().add(veKey);
		}

		return new QData(JMgbusUtil.RequestResult(200, "ok")).put("param", dl.asJson());
	}

	@MgbusApi
	public QIData checkEvent(QData eMsg) {
		// Accepts the event name under "key" and falls back to "event" when "key" is missing or
		// invalid.
		String checkTarget = eMsg.getString("key");
		if (StringUtils.isNotValidStr(checkTarget)) {
			checkTarget = eMsg.getString("event");
		}

		return (findEvent(checkTarget) != null) ? JMgbusUtil.MgbusResult(200, "success")
				: JMgbusUtil.MgbusResult(401, "no handler");
	}

	@MgbusApi
	public QIData checkHandler(QData eMsg) {
		String checkTarget = eMsg.getString("key");
		if (StringUtils.isNotValidStr(checkTarget)) {
			checkTarget = eMsg.getString("uri", "");
		}

		// A full uri such as "/svc/qh" is cut to its last segment, "qh", before it is looked up
		// among the bound handlers.
		if (checkTarget.contains("/")) {
			checkTarget = StringUtils.getSubStrAfter(checkTarget, '/', -1);
		}

		QIData data;

		synchronized (mHandlers) {
			data = mHandlers.containsKey(checkTarget) ? JMgbusUtil.MgbusResult(200, "success")
					: JMgbusUtil.MgbusResult(401, "no handler");
		}

		return data;
	}

	public void registerFunction(String func) {
		// Does nothing when the module has no "@c" service of the config type.
		JMgbusService service = module.findService("@c");
		if (service instanceof JMgConfigService) {
			((JMgConfigService) service).registerFunction(func);
		}
	}

	/**
	 * Handler contract used by mHandlers: receives the request data and returns the result, or
	 * null for a default 200 reply.
	 */
	public interface JMgbusMessageHandler {
		QIData handleMessage(QIData msg);
	}
}
