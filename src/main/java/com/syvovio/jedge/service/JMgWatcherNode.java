/*
 * Represents one subscription to an event: the event name, a key, the subscriber's parameters, a
 * random id, a TTL and the handlers to run. A node counts as remote when its parameters contain
 * "_cb"; only remote nodes age. The trigger service calls refreshWatch once per timer tick and
 * resetTtl when the subscriber renews. doActions runs the handlers when the event fires.
 */
package com.syvovio.jedge.service;

import com.syvovio.jedge.JMgbusUtil;
import com.syvovio.qlib.intf.QIData;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件监听节点.<br>
 * <br>
 * <b>项目：</b>jedge<br>
 *
 */
public class JMgWatcherNode {
    /**
     * 事件
     */
    String event_;
    /**
     * 事件关键字
     */
    String watcher_key_;
    /**
     * 事件参数
     */
    final QIData watcher_param_;
    /**
     * 事件编号
     */
    final int watcher_id_;
    /**
     * 事件Uri关键字
     */
    String src_uri_key_;
    /**
     * 事件执行核
     */
    protected JMgActionHandler mAction;
    /**
     * 事件执行核列表
     */
    protected List<JMgActionHandler> mActionHandlers;
    /**
     * 事件生命周期
     */
    short ttl_ = JMgEventWatcher.ival_watcher_timeout_ttl_;

    /**
     * 构造.<br>
     * @param event 事件
     * @param key 关键字
     * @param d 事件参数
     */
    public JMgWatcherNode(String event, String key, QIData d) {
        event_ = event;
        watcher_key_ = key;
        watcher_param_ = d;
        watcher_id_ = JMgbusUtil.makeRandomWatcherId();
    }

    /**
     * 刷新事件监听生命周期, 远程监听超时返回false.<br>
     */
    public boolean refreshWatch() {
        // The post-decrement lets a remote watcher with a TTL of 3 pass three checks (3, 2 and 1
        // left) and fail on the fourth, when the TTL is 0. The TTL keeps falling below zero on
        // later calls.
        return !isRemote() || ttl_-- > 0;
    }

    /**
     * 是否远程连接.<br>
     */
    public boolean isRemote() {
        return watcher_param_.containsKey("_cb");
    }

    /**
     * 重设事件生命周期.<br>
     */
    public void resetTtl() {
        ttl_ = JMgEventWatcher.ival_watcher_timeout_ttl_;
    }

    /**
     * 获取事件变化编号.<br>
     */
    public int getWatcherId() {
        return watcher_id_;
    }

    /**
     * 获取事件变化参数.<br>
     */
    public QIData getWatcherParam() {
        return watcher_param_;
    }

    /**
     * 附加事件执行核.<br>
     */
    public void appendSingleAction(JMgActionHandler handler) {
        // Replaces any earlier single handler. Handlers added through appendAction are kept in a
        // separate list.
        mAction = handler;
    }

    /**
     * 附加事件执行核.<br>
     */
    public void appendAction(JMgActionHandler handler) {
        if (handler == null) {
            return;
        }
        if (mActionHandlers == null) {
            mActionHandlers = new ArrayList<>();
        }
        mActionHandlers.add(handler);
    }

    /**
     * 设置事件监听元素结果.<br>
     */
    public void setWatcherOkResult(QIData resp) {
        if (resp != null) {
            // The same response object can be filled repeatedly; each call writes the 200 result
            // and this node's id again.
            resp.copyData(JMgbusUtil.RequestResult(200, "Watcher ok"));
            JMgbusUtil.SetWatcherId(resp, watcher_id_);
        }
    }

    /**
     * 执行事件监听处理.<br>
     */
    public void doActions(JMgEvent e, String keyVal, QIData param) {
        // The watcher id is stamped into the shared param before any handler runs, so every
        // handler can see which watcher fired.
        JMgbusUtil.SetWatcherId(param, watcher_id_);

        if (mAction != null) {
            // The single handler runs first, then the list handlers in the order they were added.
            // Their return values are ignored.
            mAction.execHandler(this, keyVal, param);
        }
        if (mActionHandlers != null) {
            for (JMgActionHandler action : mActionHandlers) {
                action.execHandler(this, keyVal, param);
            }
        }
    }

    /**
     * 获取事件编号.<br>
     */
    public String getId() {
        return String.valueOf(watcher_id_);
    }

    /**
     * 获取事件.<br>
     */
    public String getEvent() {
        return event_;
    }

    /**
     * 获取事件关键字.<br>
     */
    public String getKey() {
        return watcher_key_;
    }

    /**
     * 设置事件源关键字.<br>
     */
    void setSrcUriKey(String uriKey) {
        src_uri_key_ = uriKey;
    }

    /**
     * 获取事件源关键字.<br>
     */
    String getSrcUriKey() {
        return src_uri_key_;
    }

    // 获取监听事件的源模块
    public String getWatcherModule() {
        return JMgbusUtil.GetWatchSrc(watcher_param_);
    }

    /**
     * 重设源模块.<br>
     * @param param 参数
     */
    public void resetSourceModule(QIData param) {
        String msgSrc = JMgbusUtil.GetMgModSource(param);
        String evtSrc = JMgbusUtil.GetWatchSrc(watcher_param_);
        // The parameters are rewritten only when the sending module differs from the recorded
        // source, which redirects the "_reh_" callbacks to the new sender.
        if (!evtSrc.equals(msgSrc)) {
            JMgbusUtil.SetWatchSrc(watcher_param_, msgSrc);
        }
    }
}
