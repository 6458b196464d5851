/*
 * Sets out what a mgbus module gives its services and callers: starting, posting requests and
 * messages, finding services by key, leveled logging, running tasks on its thread pool, and
 * watching bus or service events. JMgbusClient implements it, and services reach the client
 * through it.
 */
package com.syvovio.jedge;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.jedge.service.JMgEventWatcher;

import java.util.concurrent.ExecutorService;

public interface JMgbusModual extends JESocketInstance {

    public boolean start();

    public JSONObject postMgbusRequest(String targetModual, String uri, JSONObject obj);

    public void postMgbusMessage(String targetModual, String uri, JSONObject obj);

    public String getName();

    public ExecutorService getThreadPool();

    public JMgbusService findService(String key);

    public void printClientLog(String s);

    public void highLog(String s);

    public void exMarkLog(String s);

    public void warnLog(String s);

    public void errLog(String s);

    public void markLog(String s);

    public void infoLog(String s);

    public void submitThread(Runnable runnable);

    public String[] getServiceList();

    /**
     * Without a key, the watch is registered under "@".
     */
    default void watchMgbusEvent(String event, JMgEventWatcher.JMgEventWatcherCallback cb) {
        watchMgbusEvent(event, "@", cb);
    }

    public void watchMgbusEvent(String event, String key, JMgEventWatcher.JMgEventWatcherCallback cb);

    public void watchServiceEvent(String module, String event, String key, JMgEventWatcher.JMgEventWatcherCallback cb);

    public String getHostSn();

    public boolean isLocalModule(String module);
}
