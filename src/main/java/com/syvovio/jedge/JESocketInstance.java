package com.syvovio.jedge;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.ExecutorService;

/**
 * Contract for a jedge socket client: handler registration, a thread pool for application work,
 * connection lifecycle, and posting messages or requests to named target modules.
 */
public interface JESocketInstance {
    static interface JMgMessageHandler{
        boolean OnMgubusMessage(String server, JSONObject msg);
    }
    static interface JMgRequestHandler{
        JSONObject OnMgbusRequest(String server, JSONObject param);
    }

    //set the event listener of the jedge socket client.
    void setJESocketEventLisnter(JESocketClient.JMgClientEventListener evtListener);

    //set message and request handlers for jedge socket.
    void setMessageHandler(String uri /*in, event name*/, JMgMessageHandler handler);
    /**
     * Fallback handler, separate from the per-uri handlers set above.
     */
    void setDefaultMessageHandler(JMgMessageHandler handler);
    void setRequestHandler(String name, JMgRequestHandler handler);
    void setDefaultRequestHandler(JMgRequestHandler handler);
    void clearRequestHandler(String name);
    void clearMessageHandler(String uri);

    // get thread pool for applications
    ExecutorService getThreadPool();
    // add runnable for applications
    void postThread(Runnable runnable);

    //start and connect to server
    boolean start(String host, JESocketUtil.JESocketType socketType);
    boolean start(String url);

    //close all socket connection
    void shutdown();

    void postJedgeMessage(final String uri, JSONObject param /*socket ~c:{m}*/);

    /**
     * Unlike postJedgeMessage, this call hands back a JSONObject result for the request.
     */
    JSONObject postJedgeRequest(final String uri, JSONObject param);

    boolean isActive();

    void findMgbusHost(String serviceKey, String subnet);
    boolean waitForHostSelected(int waitMs);
}
