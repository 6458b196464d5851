/*
 * Runs a client on the mgbus socket that keeps named services under keys such as "@t" and "@c",
 * logs in with a key it generates, and sends each incoming request to a service chosen by the
 * first segment of the request's uri. Every constructor except the two-argument one binds the
 * built-in services and makes the client its own socket event listener, so handlers exist before
 * start() opens the TCP link and calls onServiceStart on each service. shutdown() calls
 * onServiceStop on each service before the socket layer closes. An optional watcher hears, on the
 * message thread pool, about each received message that names a source module and about each
 * request or message posted. The service map is locked when services are bound, looked up,
 * started, stopped or rewatched.
 */
package com.syvovio.jedge;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.jedge.service.JMgConfigService;
import com.syvovio.jedge.service.JMgEventWatcher;
import com.syvovio.jedge.service.JMgTriggerManagerOperator;
import com.syvovio.jedge.service.JMgTriggerService;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.sync.SystemUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class JMgbusClient extends JESocketClient implements JMgbusModual, JMgTriggerManagerOperator, JESocketClient.JMgClientEventListener {
    /**
     * Keyed by the same string that appears as the first uri segment, which is how
     * MgbusClientUnhandledMgbusMessage finds the handler.
     */
    protected final Map<String, JMgbusService> mJEServices = new HashMap<>();
    /**
     * Built once per instance from two random characters and two random digits, then put into
     * every login message by getMessageFromTemplate("l").
     */
    protected String mLoginKey = StringUtils.randomChars(2) + StringUtils.randoNumCode(2);
    /**
     * Empty until checkLoginOk reads the "host" field, so before login isLocalModule accepts any
     * module that ends in ".local".
     */
    protected String localHost = "";
    private JMgClientMessageWatcher mMgbusMessageWatcher = null;

    /**
     * Received calls get the source module from "~c"."s"."m"; post calls get the target module,
     * which is why both share the rMod parameter.
     */
    public interface JMgClientMessageWatcher {
        void onMgbusMessageReceived(String rMod, String rMsg, JSONObject message);

        default void onMgbusMessagePost(String rMod, String rMsg, JSONObject message) {
        }
    }

    public JMgbusClient(String subnet, String mgc_name, int threadCount, boolean tryLocal) {
        super(subnet, mgc_name, threadCount, tryLocal);
        // Assigned after super, so it replaces whatever port the socket layer chose; constructors
        // that take mg_port leave that port as given.
        mJESockPort = 8877;
        bindServices();
        setJESocketEventLisnter(this);
    }

    public JMgbusClient(String subnet, String mgc_name, int threadCount, boolean tryLocal, boolean multiForbidden) {
        super(subnet, mgc_name, threadCount, tryLocal, multiForbidden);
        mJESockPort = 8877;
        bindServices();
        setJESocketEventLisnter(this);
    }

    public JMgbusClient(String subnet, String mgc_name, int threadCount, boolean tryLocal, boolean multiForbidden, boolean debugLogin) {
        super(subnet, mgc_name, threadCount, tryLocal, multiForbidden, debugLogin);
        mJESockPort = 8877;
        bindServices();
        setJESocketEventLisnter(this);
    }

    public JMgbusClient(String subnet, String mg_host, int mg_port, String mgc_name, int threadCount, boolean tryLocal, boolean autoFind, boolean multiForbidden, boolean debugLogin) {
        super(subnet, mg_host, mg_port, mgc_name, threadCount, tryLocal, autoFind, multiForbidden, debugLogin);
        bindServices();
        setJESocketEventLisnter(this);
    }

    public JMgbusClient(String subnet, String mg_host, int mg_port, String mgc_name, int threadCount, boolean tryLocal, boolean autoFind, boolean debugLogin) {
        // Same as the full constructor with multiForbidden fixed to false.
        super(subnet, mg_host, mg_port, mgc_name, threadCount, tryLocal, autoFind, false, debugLogin);
        bindServices();
        setJESocketEventLisnter(this);
    }

    public JMgbusClient(String subnet, String mg_host, int mg_port, String mgc_name, int threadCount, boolean tryLocal, boolean autoFind) {
        // Fixes multiForbidden to false and debugLogin to true.
        super(subnet, mg_host, mg_port, mgc_name, threadCount, tryLocal, autoFind, false, true);
        bindServices();
        setJESocketEventLisnter(this);
    }

    protected void bindServices() {
        bindService("@t", new JMgTriggerService(this));
        bindService("@c", new JMgConfigService(this));
    }

    protected void prepareEvents() {
    }

    /**
     * Naming the service and preparing its handlers inside the lock means a concurrent lookup
     * never sees a half-set-up service; a second bind with the same key replaces the first without
     * calling onServiceStop on it.
     */
    public void bindService(String key, JMgbusService service) {
        synchronized (mJEServices) {
            service.setName(key);
            service.prepareMgbusHandlers();
            mJEServices.put(key, service);
        }
    }

    public JMgbusService findService(String key) {
        JMgbusService service;
        synchronized (mJEServices) {
            service = mJEServices.get(key);
        }
        return service;
    }

    public JMgbusClient(String mgc_name, int threadCount) {
        super(mgc_name, threadCount);
        mJESockPort = 8877;
    }

    public void setMgbusMessageWatcher(JMgClientMessageWatcher watcher) {
        mMgbusMessageWatcher = watcher;
    }

    /**
     * Reports only when "~c" and its "s" object are both present; a field of the wrong type throws
     * inside the try and is dropped. Returns false in every case.
     */
    protected boolean onSocketMessageReceived(JSONObject msg) {
        if (mMgbusMessageWatcher != null) {
            try {
                JSONObject cinfo = msg.getJSONObject("~c");
                if (cinfo != null) {
                    JSONObject src = cinfo.getJSONObject("s");
                    if (src != null) {
                        String srcModule = src.getString("m");
                        String rMsg = msg.getString("uri");
                        // The callback runs on a pool thread, so a slow watcher does not hold up
                        // reception.
                        postThread(() -> mMgbusMessageWatcher.onMgbusMessageReceived(srcModule, rMsg, msg));
                    }
                }
            } catch (Exception ignored) {

            }
        }
        return false;
    }

    protected void addJedgeMessageCallInfor(JSONObject param, String uri, String targetModual, String sourceModual) {
        JMgbusUtil.addMgbusCallInfoToMessage(param, uri, targetModual, sourceModual);
    }

    @Override
    public void submitThread(Runnable runnable) {
        postThread(runnable);
    }

    @Override
    public String[] getServiceList() {
        // Sized and filled outside the map lock; the order is HashMap iteration order, not the
        // order of binding.
        String[] result = new String[mJEServices.size()];
        int i = 0;
        for (String s : mJEServices.keySet()) {
            result[i++] = s;
        }
        return result;
    }

    public void watchMgbusEvent(String event, String key, JMgEventWatcher.JMgEventWatcherCallback cb) {
        // Goes through the "@c" service; if it is not bound, the watch is quietly skipped.
        JMgbusService service = mJEServices.get("@c");
        if (service != null) {
            service.watchMgbusEvent(event, key, cb);
        }
    }

    public void watchServiceEvent(String module, String event, String key, JMgEventWatcher.JMgEventWatcherCallback cb) {
        JMgbusService service = mJEServices.get("@c");
        if (service != null) {
            // The service method takes the callback before the key, unlike this method.
            service.watchServiceEvent(module, event, cb, key);
        }
    }


    @Override
    public String getHostSn() {
        return localHost;
    }

    @Override
    public boolean isLocalModule(String module) {
        // With localHost "abc", "cam.abc.local" matches and "cam.xyz.local" does not; null or
        // invalid names never match.
        return StringUtils.isValidStr(module) && module.endsWith(localHost + ".local");
    }

    protected JESocketUtil.SyncCall addJedgeRequestCallInfor(JSONObject param, String uri, String targetModual, String sourceModual) {
        return JMgbusUtil.addMgbusCallInfoToRequest(param, uri, targetModual, sourceModual);
    }

    public boolean startAndroid() {
        // start() runs on a pool thread and this returns true at once, so a failed start shows
        // only in the error log.
        postThread(() -> {
            if (!start()) {
                errLog("Error start jedge module.");
            }
        });
        return true;
    }

    public boolean start() {
        boolean ok = start("mgbus", JESocketUtil.JESocketType.typeTcp);
        // Services are started even when the socket start returned false.
        startServices();
        return ok;
    }

    public boolean startNoAutoFind() {
        // Clearing auto-find before start makes the client use its configured host instead of
        // searching.
        mAutoFind = false;
        boolean ok = start("mgbus", JESocketUtil.JESocketType.typeTcp);
        startServices();
        return ok;
    }

    private void startServices() {
        synchronized (mJEServices) {
            for (JMgbusService s : mJEServices.values()) {
                s.onServiceStart();
            }
        }
    }

    public void shutdown() {
        // Services stop first, while the socket layer is still up.
        stopServices();
        super.shutdown();
    }

    private void stopServices() {
        synchronized (mJEServices) {
            for (JMgbusService s : mJEServices.values()) {
                s.onServiceStop();
            }
        }
    }

    public JSONObject postMgbusRequest(String targetModual, String uri, JSONObject obj) {
        JSONObject ok = doPostJedgeRequest(targetModual, uri, obj);
        if (mMgbusMessageWatcher != null) {
            // The watcher is told after the request has returned, and gets the same obj passed in.
            postThread(() -> mMgbusMessageWatcher.onMgbusMessagePost(targetModual, uri, obj));
        }
        return ok;
    }

    public void postMgbusMessage(String targetModual, String uri, JSONObject obj) {
        doPostJedgeMessage(targetModual, uri, obj);
        if (mMgbusMessageWatcher != null) {
            postThread(() -> mMgbusMessageWatcher.onMgbusMessagePost(targetModual, uri, obj));
        }
    }

    @Override
    public String getName() {
        return mClientName;
    }

    @Override
    public ExecutorService getThreadPool() {
        return mMsgThreadPool;
    }

    @Override
    protected JSONObject MgbusClientUnhandledMgbusMessage(String uri, JSONObject msg) {
        // Example: "@t/add" becomes "/@t/add", and the text between the first and second '/' gives
        // "@t". An empty uri, an unknown key or a null response from the service falls back to the
        // superclass.
        if (!uri.isEmpty()) {
            if (uri.charAt(0) != '/') {
                uri = "/" + uri;
            }
            String service = StringUtils.getSubStrBetween(uri, '/', 1, '/', 2);
            if (service != null) {
                JMgbusService aService;
                synchronized (mJEServices) {
                    aService = mJEServices.get(service);
                }
                JSONObject resp = null;
                if (aService != null) {
                    resp = aService.handleMgbusService(uri, msg);
                }
                if (resp != null) {
                    return resp;
                }
            }
        }
        return super.MgbusClientUnhandledMgbusMessage(uri, msg);
    }

    /**
     * Success needs "~c"."c" equal to "l" and a non-empty "~c"."s"."m". localHost is taken from
     * every reply that has "~c", even a failed one.
     */
    protected void checkLoginOk(JSONObject msg) {
        JSONObject d = msg.getJSONObject("~c");
        if (d != null) {
            String c = d.getString("c");
            localHost = msg.getString("host");
            if ("l".equals(c)) {
                JSONObject s = d.getJSONObject("s");
                if (s != null && !s.isEmpty()) {
                    String m = s.getString("m");
                    if (m != null && !m.isEmpty()) {
                        // The bus may grant a name other than the one asked for; the client adopts
                        // it and re-registers its watchers under it.
                        if (!mClientName.equals(m)) {
                            infoLog("Client changed to : " + m);
                            mClientName = m;
                            onModuleNameUpdated();
                        }
                        mLoginOk = true;
                        // Both outcomes notify mLoginCtrl, so a thread waiting on login wakes
                        // either way.
                        SystemUtils.notifyObject(mLoginCtrl);
                        return;
                    }
                }
            }
        }
        mLoginOk = false;
        SystemUtils.notifyObject(mLoginCtrl);
    }

    /**
     * Called after a rename so each service's watchers are registered again under the new module
     * name.
     */
    protected void onModuleNameUpdated() {
        synchronized (mJEServices) {
            for (JMgbusService s : mJEServices.values()) {
                s.rewatchAllWatchers();
            }
        }
    }

    @Override
    protected String getMessageFromTemplate(String cmd) {
        switch (cmd) {
            case "l": {
                // The template is filled with the client name, the login key and a fresh six-digit
                // code; the two flags are added only when set, the SDK name and version always.
                QIData logMsg = QData.fromString(String.format(JMgbusUtil.sval_mgbus_message_login,
                        mClientName, mLoginKey, StringUtils.randoNumCode(6)));
                if (mMultiForbidden)
                    logMsg.putBoolean(JMgbusUtil.vkey_jedge_message_login_multi_forbidden_, true);
                if (mDebugLogin)
                    logMsg.putBoolean(JMgbusUtil.vkey_jedge_message_login_debug_, true);
                logMsg.putString(JMgbusUtil.vkey_jedge_message_sdk_, JMgbusUtil.JEDGE_MGBUS_NAME + " " + JMgbusUtil.JEDGE_MGBUS_VER);
                return logMsg.toJSONString();
            }
            default:
                return super.getMessageFromTemplate(cmd);
        }
    }

    public JMgTriggerService getTriggerService() {
        JMgbusService svc = findService("@t");
        // Null when "@t" is unbound or holds some other service type.
        if (svc instanceof JMgTriggerService) {
            return (JMgTriggerService) svc;
        }
        return null;
    }

    public void onMgbusConnected(String host, int port) {
        QData d = new QData();
        d.putString("host", host);
        d.putInteger("port", port);
        // Raised as "OnModuleConnected" with the host and port in the payload; the disconnect
        // handler below does the same with "OnModuleDisconnected".
        trigEvent("OnModuleConnected", d);
    }

    public void onMgbusDisconnected(String host, int port) {
        QData d = new QData();
        d.putString("host", host);
        d.putInteger("port", port);
        trigEvent("OnModuleDisconnected", d);
    }

    @Override
    public void findMgbusHost(String serviceKey, String subnet) {
        super.findMgbusHost(serviceKey, subnet);
    }

    @Override
    public boolean waitForHostSelected(int waitMs) {
        return super.waitForHostSelected(waitMs);
    }

    /**
     * Unlike a rename granted at login, this does not call onModuleNameUpdated, so existing
     * watchers stay under the old name.
     */
    public void resetClientName(String newName) {
        mClientName = newName;
    }
}
