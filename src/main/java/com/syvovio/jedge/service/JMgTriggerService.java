/*
 * Keeps the registries of triggers, events, named actions and watcher nodes, and lets other
 * modules on the bus subscribe to events through the "watch" and "remove" handlers. A remote
 * subscription becomes a watcher node whose "_reh_" action posts each firing back to the
 * subscriber's callback on a module thread. A one-second timer counts down the TTL of each remote
 * watcher and removes the ones that expire. Adding or removing a remote watcher fires an internal
 * trigger. Those firings reach the local "watched"/"unwatch" handlers, which pass them to an
 * optional "after_"/"before_" action or else log them. The maps are each guarded by their own
 * monitor.
 */
package com.syvovio.jedge.service;

import com.syvovio.jedge.JMgbusModual;
import com.syvovio.jedge.JMgbusService;
import com.syvovio.jedge.JMgbusUtil;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 触发器服务模块.<br>
 * <br>
 * <b>项目：</b>jedge<br>
 *
 */
public class JMgTriggerService extends JMgbusService {
    /**
     * 事件映射
     */
    protected final Map<String, JMgEvent> mEvents = new HashMap<>();
    /**
     * 触发器映射
     */
    protected final Map<String, JMgTrigger> mTriggers = new HashMap<>();
    /**
     * 执行核映射
     */
    protected final Map<String, JMgActionHandler> mActions = new HashMap<>();
    /**
     * 事件监听者映射
     */
    protected final Map<String, JMgWatcherNode> mWatchNodes = new HashMap<>();
    /**
     * 事件监听者源地址映射
     */
    protected final Map<String, JMgWatcherNode> mWatchNodesByUri = new HashMap<>();
    /**
     * Remote watchers removed but not yet handed to the unwatch handler, by id.
     */
    protected final Map<String, JMgWatcherNode> mRemovedWatchNodes = new HashMap<>();
    /**
     * 触发器服务TTL定时器
     */
    protected Timer mTriggerServiceTimer = null;

    /**
     * 构造.<br>
     * @param holder jedge模块
     */
    public JMgTriggerService(JMgbusModual holder) {
        super(holder);

        auto_remove_call_info = false;

        QIData d = new QData();
        // Triggers are declared before the events that name them, because defineEvent only links
        // an event to triggers that already exist; in the other order the event would be
        // registered but never fire.
        declareTrigger("OnModuleConnected", d);
        declareTrigger("OnModuleDisconnected", d);
        defineEvent("OnModuleConnected", "OnModuleConnected", d);
        defineEvent("OnModuleDisconnected", "OnModuleDisconnected", d);

        declareTrigger("remote_watcher_created", d);
        declareTrigger("remote_watcher_removing", d);

        defineEvent("watched", "remote_watcher_created", d);
        defineEvent("unwatch", "remote_watcher_removing", d);

        watchLocalEvent("watched", this::watched);
        watchLocalEvent("unwatch", this::unwatch);

        // 定义事件监听处理
        defineAction("_reh_", this::_reh_);
    }

    /**
     * 观察移除.<br>
     */
    private boolean unwatch(JMgWatcherNode w, String key, QIData param) {
        // A "before_<key>" handler takes over the result and skips the log. The removed watcher
        // has left mWatchNodes by now; removeEventWatcher keeps it for this call.
        String handler_key = String.format("before_%s", key);
        // The "before_" action is read here without locking mActions, unlike the lookup in
        // watched.
        JMgActionHandler action = mActions.get(handler_key);
        String wid = param.getString("@wid");
        JMgWatcherNode tw;
        // The parked node is taken out whether or not a "before_" action exists, so
        // mRemovedWatchNodes does not keep entries for watchers nobody handled.
        synchronized (mRemovedWatchNodes) {
            tw = mRemovedWatchNodes.remove(wid);
        }
        if (action!= null) {
            if (tw != null) {
                return action.execHandler(tw, key, param);
            }
        }
        module.highLog(String.format("[%s] unwatched : %s", w.getEvent(), param.toJSONString()));

        return true;
    }

    /**
     * 观察匹配.<br>
     */
    private boolean watched(JMgWatcherNode w, String key, QIData param) {
        // An "after_" action registered through defineAction for this key replaces the default log
        // line. The action's return value becomes the handler's result.
        String handler_key = String.format("after_%s", key);
        JMgActionHandler action;
        synchronized (mActions) {
            action = mActions.get(handler_key);
        }
        if (action!= null) {
            String wid = param.getString("@wid");
            JMgWatcherNode tw;
            synchronized (mWatchNodes) {
                // The node is already in mWatchNodes at this point, because addRemoteWatcher
                // registers it before the "remote_watcher_created" trigger fires. Its source key
                // is not set yet.
                tw = mWatchNodes.get(wid);
            }
            if (tw != null) {
                return action.execHandler(tw, key, param);
            }
        }
        module.highLog(String.format("[%s] watched : %s", w.getEvent(), param.toJSONString()));

        return true;
    }

    /**
     * 绑定总线消息处理.<br>
     */
    @Override
    protected void prepareMgbusHandlers() {
        bindHandler("watch", this::watch);
        bindHandler("remove", this::remove);
    }

    /**
     * 触发器服务启动.<br>
     */

    @Override
    public void onServiceStart() {
        super.onServiceStart();
        startWatcherNodeTtlCheck();
    }

    /**
     * 触发器服务停止.<br>
     */

    @Override
    public void onServiceStop() {
        // The timer is stopped before the base service stops, so no TTL tick can remove watchers
        // while the service is shutting down.
        stopWatcherNodeTtlCheck();
        super.onServiceStop();
    }

    /**
     * 停止监听者TTL检查定时器.<br>
     */
    private void stopWatcherNodeTtlCheck() {
        // The flag makes a tick that is already queued or running return early; cancel only stops
        // future ticks. The timer runs only once the service has started.
        mQuit = true;
        if (mTriggerServiceTimer != null) {
            mTriggerServiceTimer.cancel();
            mTriggerServiceTimer = null;
        }
    }

    /**
     * 启动监听者TTL检查定时器.<br>
     */
    private void startWatcherNodeTtlCheck() {
        mTriggerServiceTimer = new Timer();
        mTriggerServiceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mQuit) {
                    return;
                }
                // Expired ids are only collected while mWatchNodes is locked; removal happens
                // after the loop. removeEventWatcher takes the same lock and fires triggers, and
                // changing the map while iterating over it would fail.
                List<Integer> keys = new ArrayList<>();
                synchronized (mWatchNodes) {
                    for (JMgWatcherNode w : mWatchNodes.values()) {
                        // Each tick costs a remote watcher one TTL unit; local watchers always
                        // pass.
                        if (!w.refreshWatch()) {
                            keys.add(w.getWatcherId());
                        }
                    }
                }
                for (Integer wid : keys) {
                    removeEventWatcher(String.valueOf(wid));
                }
            }
        },1000, 1000);
    }

    /**
     * 根据wid移除1个事件监听者.<br>
     */
    private boolean removeEventWatcher(String wid) {
        JMgWatcherNode w;
        synchronized (mWatchNodes) {
            // A second removal of the same id finds nothing and returns false, so the notification
            // and cleanup below happen at most once per watcher.
            w = mWatchNodes.remove(wid);
        }
        if (w == null) {
            return false;
        }

        // 事件watcher移除时发送通知
        if (w.isRemote()) {
            // The node is parked here before the trigger fires, because the unwatch handler that
            // runs inside trigEvent looks it up by "@wid" and it has already left mWatchNodes.
            synchronized (mRemovedWatchNodes) {
                mRemovedWatchNodes.put(wid, w);
            }
            QIData de = new QData();
            de.putString("@wid", wid);
            // The watcher's event name is the key value of this firing.
            trigEvent("remote_watcher_removing", w.getEvent(), de);
        }

        JMgEvent e = mEvents.get(w.getEvent());
        if (e != null) {
            e.removeWatcher(w);
        }

        synchronized (mWatchNodesByUri) {
            // Dropping the source key lets the same subscriber register again as a new watcher
            // instead of matching this removed one.
            mWatchNodesByUri.remove(w.getSrcUriKey());
        }

        return true;
    }

    /**
     * 移除事件watcher(02-编号).<br>
     */
    private QIData remove(QIData msg) {
        String wid = msg.getString("_i");
        // Only remote watchers can be removed over the bus. A local watcher id, or an unknown one,
        // gets the same 404 reply.
        if (isRemoteWatcher(wid)) {
            if (removeEventWatcher(wid)) {
                return new QData(JMgbusUtil.RequestResult(200, String.format("Removed %s ok", wid)));
            }
        }

        return new QData(JMgbusUtil.RequestResult(404, String.format("Invalid watcher id %s", wid)));
    }

    /**
     * 是否远程监听者(编号).<br>
     */
    private boolean isRemoteWatcher(String wid) {
        synchronized (mWatchNodes) {
            JMgWatcherNode w = mWatchNodes.get(wid);
            return w != null && w.isRemote();
        }
    }

    /**
     * 远程服务监听事件(01-事件).<br>
     * <br>
     * <b>输入参数：</b><br>
     * <ul><b>_e:</b>事件<br></ul>
     * <ul><b>cb:</b>回调模块及服务<br></ul>
     */
    private QIData watch(QIData req) {
        // 移除回调信息，只回复调用者one模块
        req.removeKey("uri");

        String event = req.getString("_e");
        req.removeKey("_e");

        return handleRemoteEventWatcherAdding(event, req);
    }

    /**
     * 处理远程事件监听者的添加.<br>
     * @param event 事件
     * @param param 参数
     * @return 结果
     */
    private QIData handleRemoteEventWatcherAdding(String event, QIData param) {
        JMgEvent e;
        synchronized (mEvents) {
            e = mEvents.get(event);
        }
        if (e != null) {
            // When the request carries the id of a live watcher, that watcher is renewed and no
            // new one is created. A negative id skips the lookup.
            int wid = JMgbusUtil.GetWatcherId(param);
            JMgWatcherNode w;
            synchronized (mWatchNodes) {
                w = wid > -1 ? mWatchNodes.get(String.valueOf(wid)) : null;
            }
            if (w != null) {
                // 刷新生命周期，重发响应
                w.resetTtl();
                // Moves the recorded source to the module that sent this renewal, so later
                // callbacks go to it.
                w.resetSourceModule(param);
                QIData rsp = new QData();
                w.setWatcherOkResult(rsp);
                return rsp;
            } else {
                String src_key_, srcModule = JMgbusUtil.GetMgModSource(param);
                JMgbusUtil.clearJedgeCallInfo(param); // 清除回调信息
                String callBackUri = JMgbusUtil.GetCallback(param); // 重新拿回调信息
                String eventKey = JMgbusUtil.GetEventKey(param);
                // Without a source module and a callback there is nowhere to deliver events, so
                // the request falls through to the 504 reply.
                if (srcModule!= null && !srcModule.isEmpty() && !callBackUri.isEmpty()) {
                    // Identifies one subscriber independently of the watcher id. For example,
                    // source "m1", event "ev", key "@" and callback "cb" give "m1:ev:@:cb", so a
                    // repeat request without an id still renews the existing watcher.
                    src_key_ = srcModule + ":" + event + ":" + eventKey + ":" + callBackUri;
                    synchronized (mWatchNodesByUri) {
                        w = mWatchNodesByUri.get(src_key_);
                    }
                    if (w != null) {
                        // 刷新生命周期，重发响应
                        w.resetTtl();
                        QIData rsp = new QData();
                        w.setWatcherOkResult(rsp);
                        return rsp;
                    } else {
                        QIData rsp = new QData();
                        JMgbusUtil.SetWatchSrc(param, srcModule);
                        // "@" is also the key value that the two-argument trigEvent uses, so a
                        // subscription without "_k" matches those firings.
                        String key = param.getString("_k", "@");
                        w = addRemoteWatcher(e, key, param);
                        if (w != null) {
                            w.setWatcherOkResult(rsp);
                            QIData de = new QData();
                            JMgbusUtil.SetWatcherId(de, JMgbusUtil.GetWatcherId(rsp));
                            // The id is written both through SetWatcherId and as the "@wid"
                            // string. The watched handler reads the string form to find the node.
                            de.putString("@wid", String.valueOf(JMgbusUtil.GetWatcherId(rsp)));
                            trigEvent("remote_watcher_created", event, de);

                            // 记录源地址关键字，便于按源查找及移除
                            w.setSrcUriKey(src_key_);
                            synchronized (mWatchNodesByUri) {
                                mWatchNodesByUri.put(src_key_, w);
                            }
                            w.setWatcherOkResult(rsp);

                            return rsp;
                        }
                    }
                }
            }

            // Reached when the event exists but either the call information is incomplete or the
            // "_reh_" action is missing.
            return new QData(JMgbusUtil.RequestResult(504, "Fail to add event watch on event " + event));
        }

        return new QData(JMgbusUtil.RequestResult(504, "Unkown event " + event));
    }

    /**
     * 定义1个触发器.<br>
     * @param trKey 触发器
     * @param def 参数
     * @return 是否定义成功
     */
    public boolean declareTrigger(String trKey, QIData def) {
        synchronized (mTriggers) {
            if (!mTriggers.containsKey(trKey)) {
                mTriggers.put(trKey, new JMgTrigger(def));
                return true;
            }
        }
        return false;
    }

    /**
     * 定义1个事件.<br>
     * @param event 事件
     * @param trigger_list 触发器
     * @param def 参数
     * @return 是否定义成功
     */
    public boolean defineEvent(String event, String trigger_list, QIData def) {
        // Stays false unless at least one listed trigger is already declared. For "a,b" with only
        // "a" declared, the event is linked to "a" and true is returned.
        boolean ok = false;

        JMgEvent e;
        synchronized (mEvents) {
            if (!mEvents.containsKey(event)) {
                // An event that is already defined is reused, so a later call can attach it to
                // more triggers.
                e = new JMgEvent(module, this, event, def);
                mEvents.put(event, e);
            } else {
                e = mEvents.get(event);
            }

            // 检查触发器
            String[] triggerKeyArray = trigger_list.split(",");
            for (String k : triggerKeyArray) {
                synchronized (mTriggers) {
                    JMgTrigger t = mTriggers.get(k);
                    if (t!= null) {
                        t.appendEvent(e);
                        ok = true;
                    }
                }
            }
        }

        return ok;
    }

    /**
     * 获取事件列表.<br>
     */

    @Override
    public List<String> getEventKeys() {
        return new ArrayList<>(mEvents.keySet());
    }

    /**
     * 定义1个action与处理器关联.<br>
     * @param acKey action关键字
     * @param handler 执行操作
     * @return 是否定义成功
     */
    public boolean defineAction(String acKey, JMgActionHandler handler) {
        synchronized (mActions) {
            // The first handler registered under a key is kept; a later one with the same key is
            // refused and false is returned.
            if (!mActions.containsKey(acKey)) {
                mActions.put(acKey, handler);
                return true;
            }
        }
        return false;
    }

    /**
     * 寻找事件.<br>
     * @param evKey 事件关键字
     * @return 事件
     */

    @Override
    public JMgEvent findEvent(String evKey) {
        JMgEvent event;
        synchronized (mEvents) {
            event = mEvents.get(evKey);
        }
        return event;
    }

    /**
     * 触发该事件所有监听.<br>
     * @param trKey 触发器
     * @param keyVal 配置关键字
     * @param param 附带参数
     * @return 是否触发
     */

    @Override
    public boolean trigEvent(String trKey, String keyVal, QIData param) {
        JMgTrigger trigger;
        synchronized (mTriggers) {
            // Firing an undeclared trigger does nothing and returns false. A declared trigger
            // returns its own result.
            trigger = mTriggers.get(trKey);
        }
        if (trigger != null) {
            return trigger.trig(keyVal, param);
        }

        return false;
    }

    /**
     * 触发事件.<br>
     * 事件的配置关键字统一为@.<br>
     *
     */

    @Override
    public boolean trigEvent(String trKey, QIData param) {
        return trigEvent(trKey, "@", param);
    }

    /**
     * 触发事件.<br>
     */

    @Override
    public boolean trigEvent(String trKey, String keyVal) {
        return trigEvent(trKey, keyVal, new QData());
    }

    /**
     * 远程事件响应.<br>
     */
    private boolean _reh_(JMgWatcherNode w, String keyVal, QIData param) {
        QIData wpm = w.getWatcherParam();
        String srcModule = JMgbusUtil.GetWatchSrc(wpm);
        // Watchers without a recorded source module or callback are skipped silently. True is
        // still returned, so no error reaches the trigger.
        if (srcModule == null || srcModule.isEmpty()) {
            return true;
        }
        String callBackUri = JMgbusUtil.GetCallback(wpm);
        if (callBackUri == null || callBackUri.isEmpty()) {
            return true;
        }

        // The event type, time, key and sending module are written into the caller's param object
        // itself before it is handed to another thread.
        JMgbusUtil.SetEventType(param, w.getEvent());
        JMgbusUtil.SetEventTime(param);
        JMgbusUtil.SetEventKey(param, keyVal);
        JMgbusUtil.SetEventSrcModule(param, module.getName());

        // Delivery is asynchronous. True means the message was queued, not that the remote module
        // received it.
        module.submitThread(()-> {
            postServiceMessage(srcModule, callBackUri, param);
        });

        return true;
    }

    /**
     * 添加事件watcher.<br>
     */
    public JMgWatcherNode addRemoteWatcher(JMgEvent e, String key, QIData param) {
        JMgActionHandler handler;
        synchronized (mActions) {
            handler = mActions.get("_reh_");
        }
        if (handler == null) {
            return null;
        }

        // The node gets a random id. It is reachable both by that id in mWatchNodes and through
        // the event under its key.
        JMgWatcherNode w = new JMgWatcherNode(e.getEventName(), key, param);
        w.appendSingleAction(handler);
        synchronized (mWatchNodes) {
            mWatchNodes.put(w.getId(), w);
        }

        e.addEventWatcher(w.getKey(), w);

        return w;
    }

    /**
     * 定义本地监听函数.<br>
     * @param event 监听事件
     * @param key 监听值
     * @param handler 监听处理
     * @return 是否定义成功
     */
    public boolean addLocalWatch(String event, String key, JMgActionHandler handler) {
        synchronized (mEvents) {
            JMgEvent e = mEvents.get(event);
            if (e != null) {
                QIData d = new QData();
                // The parameters are empty and have no "_cb" entry, so the node counts as local.
                // refreshWatch never expires it, and the bus "remove" handler refuses it.
                JMgWatcherNode w = new JMgWatcherNode(event, key, d);
                w.appendSingleAction(handler);
                synchronized (mWatchNodes) {
                    mWatchNodes.put(w.getId(), w);
                }
                e.addEventWatcher(w.getKey(), w);

                return true;
            }
        }
        return false;
    }
}
