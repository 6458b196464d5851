/*
 * Connects this process to a jedge socket server over UDP, or over TCP with a datagram socket
 * opened beside it, and exchanges newline-terminated JSON messages with it. start posts
 * startSocketClient to the pool, which finds the server (a configured host or CMDns discovery),
 * connects, starts reader tasks, logs in, then runs a one-second heartbeat timer. Readers take
 * function messages first, then the onSocketMessageReceived hook, then route data messages to a
 * waiting synchronous call or to the uri handler maps, replying to requests automatically. A lost
 * link, remote quit or expired TTL goes through JESocketClientOffline, which closes everything and
 * runs startSocketClient again. The monitor objects below guard the shared flags and serve as
 * wait/notify points between these threads.
 */
package com.syvovio.jedge;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.jedge.JESocketUtil.JEByteBuffer;
import com.syvovio.jedge.JESocketUtil.JESocketType;
import com.syvovio.jedge.JESocketUtil.SyncCall;
import com.syvovio.jedge.cmdns.CMDns;
import com.syvovio.qlib.util.TimeUtils;
import com.syvovio.qlib.util.sync.SystemUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import static com.syvovio.jedge.JESocketUtil.JedgeResult;
import static com.syvovio.jedge.JESocketUtil.RequestResult;
import static com.syvovio.jedge.JESocketUtil.TimeoutResult;
import static com.syvovio.jedge.JESocketUtil.UnhandledResult;
import static com.syvovio.jedge.JESocketUtil.tryNotify;
import static com.syvovio.jedge.JESocketUtil.tryWait;

public class JESocketClient implements JESocketInstance {


    /**
     * interface for multi server selector
     */
    public interface MultiHostSelector {
        /**
         * Returns an index into hl for the host to use; an index outside 0..hl.length-1 makes
         * findMgbusHost select nothing from that result.
         */
        int selectHost(CMDns.CMdnsHost[] hl);
    }


    //interface for jedge socket self event listening
    public interface JMgClientEventListener {
        /**
         * Both callbacks run as pool tasks, and any exception they throw is caught and dropped.
         */
        void onMgbusConnected(String host, int port);

        void onMgbusDisconnected(String host, int port);
    }


    //interval for sending heartbeat to server
    private static final int ival_heartbeat_interval = 60000;

    /**
     * Longest time, in ms, a TCP reader sleeps on an empty message queue before it polls again.
     */
    private static final int ival_socket_read_interval = 10000;

    //time for retry to connect to server
    private static final int ival_mgbus_reconnect_interval = 3000;

    //time for self offline when no heartbeat message get from server side
    private static final int ival_init_ttl = 240000;

    /**
     * Bounds applied by every constructor to the requested pool size, so mThreadCount always ends
     * up in 6..32.
     */
    private static final int maxActiveThreadCnt = 32;

    private static final int minActiveThreadCnt = 6;





    /**
     * When set, this replaces defaultFindHostSelector in choosing among discovered hosts.
     */
    private MultiHostSelector mMultiHostSelector;
    // Synchronized maps: the pool threads that deliver messages read them while handlers change.
    private final Map<String, JMgMessageHandler> mMessageHandlers = Collections.synchronizedMap(new HashMap<>());

    /**
     * Guards mStarting, mRestarting, mActive and the socket fields during sends, and is the object
     * the reconnect and retry waits sleep on, so tryNotify on it cuts those waits short.
     */
    protected final Object mAccCtrl = new Object();

    /**
     * Guards mTtl, which the heartbeat timer counts down and incoming messages reset.
     */
    protected final Object mTtlCtrl = new Object();

    /**
     * Signalled by each reader task when it leaves its loop; startSocketClient waits on it before
     * posting new readers.
     */
    protected final Object mMsgHandleCtrl = new Object();

    /**
     * Signalled by checkLoginOk for either outcome, waking tryLogin early.
     */
    protected final Object mLoginCtrl = new Object();

    /**
     * Serializes discovery callbacks so only one result is turned into a host selection at a time.
     */
    protected final Object mFindAccCtrl = new Object();

    /**
     * Wait/notify point for waitForHostSelected; mServiceFound is set under it by onHostSelected
     * and quitHostFinding.
     */
    private final Object mServiceFindWait = new Object();

    /**
     * True only between a finished login and the next offline or shutdown; doPostJedgeMessage
     * refuses to send while it is false.
     */
    private boolean mActive;

    /**
     * Set by a reader task on entry and cleared on exit, so a new start can tell whether an old
     * reader is still running.
     */
    private boolean mMsgHandling;

    protected boolean mLoginOk;

    private boolean mServiceFound;

    private boolean mServiceFinding;





    //indicator for quit to shutdown
    protected boolean mQuit;

    //Indicator for restarting
    private boolean mRestarting;

    //Indicator for starting
    private boolean mStarting;

    // log prompt for client name
    protected String mClientName;

    //host for jedge socket server
    protected String mJESockHost;

    //port for jedge socket server
    protected int mJESockPort;

    // Auto find host:port indicator
    protected boolean mAutoFind;

    //Listener for client dis/connect events
    private JMgClientEventListener mJEClientEventListener;

    //type for connecting of jedge scoket client to jesocket server default is udp
    protected JESocketType mLinkType = JESocketType.typeUdp;

    //service name for dnsd discovery
    protected String mServiceKey;

    //subnet for dnsd discoery
    protected String mSubnet;

    // no more multiple napline connection for this client
    protected boolean mMultiForbidden;

    // login indicator for debugging purpose
    protected boolean mDebugLogin;

    // if try locahost first
    private final boolean mTryLocalFirst;

    /**
     * Remaining time to live in ms; each timer tick takes 1000 off, so with no reset the client
     * goes offline after about 240 ticks.
     */
    private int mTtl = ival_init_ttl;

    //count for send beat distance
    private int mBeatCount;

    //thread pool
    protected ExecutorService mMsgThreadPool;

    //number of threads in the pool
    protected int mThreadCount;

    /**
     * Pending synchronous requests, keyed by call id as a string. An entry is removed when its
     * response arrives or its wait ends.
     */
    private final Map<String, SyncCall> mCallMap = new HashMap<>();

    /**
     * All constructors clamp threadCount the same way: 2 becomes 6, 40 becomes 32, and 10 stays
     * 10.
     */
    public JESocketClient(String subnet, String mgc_name, int threadCount, boolean tryLocal){
        mClientName = mgc_name;
        mSubnet = subnet;
        mJESockHost = CMDns.sval_default_jesocket_server_host_;
        mJESockPort = CMDns.sval_default_jesocket_server_port_;
        mAutoFind = true;
        mMultiForbidden = false;
        mDebugLogin = true;
        mTryLocalFirst = tryLocal;

        mThreadCount = threadCount;
        if(mThreadCount < minActiveThreadCnt ) mThreadCount = minActiveThreadCnt;
        if(mThreadCount > maxActiveThreadCnt ) mThreadCount = maxActiveThreadCnt;
        mMsgThreadPool = Executors.newFixedThreadPool(mThreadCount);
    }

    /**
     * Same as the four-argument constructor, except debugLogin follows the inverse of
     * multiForbidden.
     */
    public JESocketClient(String subnet, String mgc_name, int threadCount, boolean tryLocal, boolean multiForbidden){
        mClientName = mgc_name;
        mSubnet = subnet;
        mJESockHost = CMDns.sval_default_jesocket_server_host_;
        mJESockPort = CMDns.sval_default_jesocket_server_port_;
        mAutoFind = true;
        mMultiForbidden = multiForbidden;
        mDebugLogin = !mMultiForbidden;
        mTryLocalFirst = tryLocal;

        mThreadCount = threadCount;
        if(mThreadCount < minActiveThreadCnt ) mThreadCount = minActiveThreadCnt;
        if(mThreadCount > maxActiveThreadCnt ) mThreadCount = maxActiveThreadCnt;
        mMsgThreadPool = Executors.newFixedThreadPool(mThreadCount);
    }

    public JESocketClient(String subnet, String mgc_name, int threadCount, boolean tryLocal, boolean multiForbidden, boolean debugLogin){
        mClientName = mgc_name;
        mSubnet = subnet;
        mJESockHost = CMDns.sval_default_jesocket_server_host_;
        mJESockPort = CMDns.sval_default_jesocket_server_port_;
        mAutoFind = true;
        mMultiForbidden = multiForbidden;
        mDebugLogin = debugLogin;
        mTryLocalFirst = tryLocal;

        mThreadCount = threadCount;
        if(mThreadCount < minActiveThreadCnt ) mThreadCount = minActiveThreadCnt;
        if(mThreadCount > maxActiveThreadCnt ) mThreadCount = maxActiveThreadCnt;
        mMsgThreadPool = Executors.newFixedThreadPool(mThreadCount);
    }

    /**
     * The only constructor that takes an explicit host, port and autoFind flag; with autoFind
     * false the start loop keeps retrying that host and never falls back to discovery.
     */
    public JESocketClient(String subnet, String mg_host, int mg_port, String mgc_name, int threadCount, boolean tryLocal, boolean autoFind, boolean multiForbidden, boolean debugLogin){
        mClientName = mgc_name;
        mSubnet = subnet;
        mJESockHost = mg_host;
        mJESockPort = mg_port;
        mTryLocalFirst = tryLocal;
        mDebugLogin = debugLogin;

        mAutoFind = autoFind;
        mMultiForbidden = multiForbidden;

        mThreadCount = threadCount;
        if(mThreadCount < minActiveThreadCnt ) mThreadCount = minActiveThreadCnt;
        if(mThreadCount > maxActiveThreadCnt ) mThreadCount = maxActiveThreadCnt;
        mMsgThreadPool = Executors.newFixedThreadPool(mThreadCount);
    }


    /**
     * Uses an empty subnet, tries the configured default host first, and enables auto discovery.
     */
    public JESocketClient(String mgc_name, int threadCount){
        mClientName = mgc_name;
        mSubnet = "";
        mJESockHost = CMDns.sval_default_jesocket_server_host_;
        mJESockPort = CMDns.sval_default_jesocket_server_port_;
        mTryLocalFirst = true;
        mAutoFind = true;
        mMultiForbidden = false;
        mDebugLogin = false;

        mThreadCount = threadCount;
        if(mThreadCount < minActiveThreadCnt ) mThreadCount = minActiveThreadCnt;
        if(mThreadCount > maxActiveThreadCnt ) mThreadCount = maxActiveThreadCnt;
        mMsgThreadPool = Executors.newFixedThreadPool(mThreadCount);

    }

    @Override
    public void setJESocketEventLisnter(JMgClientEventListener listener){
        mJEClientEventListener = listener;
    }

    @Override
    public void setMessageHandler(String uri, JMgMessageHandler handler){
        synchronized (mMessageHandlers){
            mMessageHandlers.put(uri, handler);
        }
    }

    @Override
    public void setDefaultMessageHandler(JMgMessageHandler handler) {
        synchronized (mMessageHandlers) {
            mMessageHandlers.put(JESocketUtil.vkey_default_handler, handler);
        }
    }



    private final Map<String, JMgRequestHandler> mRequestHandlers = Collections.synchronizedMap(new HashMap<>());

    @Override
    public void setRequestHandler(String uri, JMgRequestHandler handler){
        synchronized (mRequestHandlers){
            mRequestHandlers.put(uri, handler);
        }
    }
    @Override
    public void setDefaultRequestHandler(JMgRequestHandler handler){
        synchronized (mRequestHandlers) {
            mRequestHandlers.put(JESocketUtil.vkey_default_handler, handler);
        }
    }

    @Override
    public void clearRequestHandler(String uri) {
        synchronized (mRequestHandlers){
            mRequestHandlers.remove(uri);
        }
    }

    @Override
    public void clearMessageHandler(String uri){
        synchronized (mMessageHandlers){
            mMessageHandlers.remove(uri);
        }
    }

    /**
     * The pool can be replaced by postThread after a shutdown, so a caller holding this reference
     * may end up with a stale one.
     */
    @Override
    public ExecutorService getThreadPool(){
        return mMsgThreadPool;
    }

    /***
     *  start client
     * @param  serviceKey       service name for discovery
     * @param sockType      UDP or TCP
     * @return result for start action
     */
    @Override
    public boolean start(String serviceKey, JESocketType sockType){

        // Returns true as soon as the start task is queued; success of the connection shows later
        // through isActive and onMgbusConnected.
        mQuit = false;
        mServiceKey = serviceKey;
        mLinkType = sockType;

        // A usable preset host and port skip discovery; an empty host or a port of zero or less
        // sends the start loop straight to CMDns.
        mServiceFound = !mJESockHost.isEmpty() && mJESockPort > 0;

        postThread(this::startSocketClient);

        return true;
    }

    @Override
    public boolean start(String serviceKey) {
        mQuit = false;
        mServiceKey = serviceKey;
        // This overload always uses UDP.
        mLinkType = JESocketType.typeUdp;

        mServiceFound = !mJESockHost.isEmpty() && mJESockPort > 0;

        postThread(this::startSocketClient);

        return true;
    }


    private void startSocketClient(){

        // Only one start loop runs at a time; a second call while one is in progress returns at
        // once.
        synchronized (mAccCtrl) {
            if (mStarting) return;
            mStarting = true;
        }

        mActive = false;
        if(quitStarting()) return;

        // With tryLocal the configured host gets three login attempts before discovery; otherwise
        // tryCount starts at 3, so the first pass with autoFind jumps directly to discovery.
        int tryCount = mTryLocalFirst? 0:3;
        while (!mLoginOk){

            if(quitStarting()) return;

            while (mServiceFound && !mLoginOk) {

                if(quitStarting()) return;
                // On the fourth pass the host is cleared and mServiceFound dropped, which ends
                // this inner loop and moves to discovery below.
                if(mAutoFind && (++tryCount > 3)){
                    //try to find nappro host manually
                    mJESockHost = "";
                    mJESockPort = -1;
                    tryCount = 0;
                    mServiceFound = false;
                    continue;
                }

                // Up to four connection attempts with 6 s waits: the counter goes 2, 1, 0, then -1
                // breaks. Login is tried either way.
                short connTryCnt = 3;
                while (!prepareJESocket(mLinkType)){

                    if(--connTryCnt < 0) break;

                    if(quitStarting()) return;

                    tryWait(mAccCtrl, ival_mgbus_reconnect_interval*2);
                }

                //wait for current socket read thread message handling finished
                connTryCnt = 3;
                // Gives an old reader up to three 2 s waits to leave. After that, clearing
                // mConnected and waking the queue pushes it out of its loop, with one more 2 s
                // wait.
                while (mMsgHandling) {
                    if (--connTryCnt >= 0){
                        SystemUtils.tryWaitforSingal(mMsgHandleCtrl, 2 * 1000);
                        warnLog("Waiting for previous message handling thread quitting ...");
                        continue;
                    }

                    //if still not quit after wait, wake up the waiting handlers
                    mConnected = false;
                    synchronized (mMessageQueue){
                        mMessageQueue.notifyAll();
                    }
                    SystemUtils.tryWaitforSingal(mMsgHandleCtrl, 2 * 1000);

                    break;
                }
                // Posts one reader task per four pool threads, rounded down: 6 threads give 1
                // reader, 32 give 8.
                for(int i = mThreadCount/4;i>0;i--){
                    postThread(this::tryHandleJESocketMessages);
                }

                // A failed login closes the sockets and waits 6 s. The loop then runs again, and
                // on the next pass tryCount may trigger discovery.
                if(!tryLogin()) {
                    errLog("\t... failed");
                    closeSocket();

                    tryWait(mAccCtrl, ival_mgbus_reconnect_interval*2);
                    continue;
                }
                highLog("\t... ok");
            }

            // Reached with mLoginOk false only when mServiceFound is false, so discovery follows.
            if(mLoginOk) break;

            while (!mServiceFound) {

                if (quitStarting()) return;
                findMgbusHost(mServiceKey, mSubnet);

                // Each discovery round waits up to 18 s; queries are stopped afterwards in every
                // case, and a found host then gets a fresh count of three attempts.
                waitForHostSelected(18000);
                if(!mServiceFound) {
                    warnLog("\tFinding service timeout ...");
                }
                CMDns.stopQueries();
                tryCount = 0;
            }
        }

        // Remembered so defaultFindHostSelector prefers this host in a later discovery.
        lastHost = mJESockHost;

        // A new login starts with a full TTL; one that ran out before the restart would take the
        // client offline again at the first tick.
        synchronized (mTtlCtrl) {
            mTtl = ival_init_ttl;
        }

        // A shutdown during login has already closed the timer, so none is started after it. The
        // heartbeat runs before the client counts as active.
        synchronized (mAccCtrl) {
            if (quitStarting()) return;
            startHeartbeat();
            mActive = true;
        }
        printClientLog(String.format(Locale.CHINA, "Start jedge socket client to %s:%d ok", mJESockHost, mJESockPort));
        if (mJEClientEventListener != null){
            postThread(() -> {
                try {
                    mJEClientEventListener.onMgbusConnected(mJESockHost, mJESockPort);
                } catch (Exception ignored) {
                }
            });
        }

        synchronized (mAccCtrl) { mStarting = false;}
    }

    /**
     * True when the client is quitting, in which case mStarting is cleared too, so a start that
     * stops early does not turn away the next one.
     */
    private boolean quitStarting() {
        synchronized (mAccCtrl) {
            if (mQuit) mStarting = false;
            return mQuit;
        }
    }

    /**
     * Each logger prints a timestamp, the value of SystemUtils.getStackLineInfo(2), the client
     * name and the text; all except this one wrap the line in a JESocketUtil colour code and reset
     * it after.
     */
    public void printClientLog(String log){
        System.out.printf(Locale.CHINA, "[%s](%s)(%s):%s\n",
                TimeUtils.getNowStrWithMillis(),
                SystemUtils.getStackLineInfo(2),
                mClientName,
                log
        );
    }

    public void warnLog(String log){
        System.out.printf(Locale.CHINA, "%s[%s](%s)(%s):%s%s\n",
                JESocketUtil.qlog_brown,
                TimeUtils.getNowStrWithMillis(),
                SystemUtils.getStackLineInfo(2),
                mClientName,
                log,
                JESocketUtil.qlog_none
        );
    }

    public void highLog(String log){
        System.out.printf(Locale.CHINA, "%s[%s](%s)(%s):%s%s\n",
                JESocketUtil.qlog_light_green,
                TimeUtils.getNowStrWithMillis(),
                SystemUtils.getStackLineInfo(2),
                mClientName,
                log,
                JESocketUtil.qlog_none
        );
    }

    public void errLog(String log){
        System.out.printf(Locale.CHINA, "%s[%s](%s)(%s):%s%s\n",
                JESocketUtil.qlog_red,
                TimeUtils.getNowStrWithMillis(),
                SystemUtils.getStackLineInfo(2),
                mClientName,
                log,
                JESocketUtil.qlog_none
        );
    }

    public void markLog(String log){
        System.out.printf(Locale.CHINA, "%s[%s](%s)(%s):%s%s\n",
                JESocketUtil.qlog_light_blue,
                TimeUtils.getNowStrWithMillis(),
                SystemUtils.getStackLineInfo(2),
                mClientName,
                log,
                JESocketUtil.qlog_none
        );
    }

    public void infoLog(String log){
        System.out.printf(Locale.CHINA, "%s[%s](%s)(%s):%s%s\n",
                JESocketUtil.qlog_light_purple,
                TimeUtils.getNowStrWithMillis(),
                SystemUtils.getStackLineInfo(2),
                mClientName,
                log,
                JESocketUtil.qlog_none
        );
    }

    public void exMarkLog(String log){
        System.out.printf(Locale.CHINA, "%s[%s](%s)(%s):%s%s\n",
                JESocketUtil.qlog_light_cyan,
                TimeUtils.getNowStrWithMillis(),
                SystemUtils.getStackLineInfo(2),
                mClientName,
                log,
                JESocketUtil.qlog_none
        );
    }

    private Socket mSocket;
    private MulticastSocket  dmSocket = null;
    private InetAddress address;

    /**
     * For TCP, opens the stream socket and starts a pool task that reads it. For every link type,
     * it then replaces the datagram socket and resolves the server address used to send and filter
     * packets, and the result reflects the datagram step.
     */
    private boolean prepareJESocket(JESocketType linkType){

        switch (linkType){
            case typeTcp:
                try {

                    mSocket = new Socket(mJESockHost, mJESockPort);

                    // This task feeds mMessageQueue; reader tasks drain it through
                    // readJESocketMessage.
                    postThread(() -> {
                        printClientLog( String.format(Locale.CHINA,
                                "Channel connected [%s:%d] .", mJESockHost, mJESockPort));
                        try {
                            // 读取接收到的Socket流中的数据
                            DataInputStream inputStream =  new DataInputStream(mSocket.getInputStream());
                            int intLen;
                            String readStr;

                            while (!mQuit){

                                intLen = inputStream.read(buf, 0, buf.length);
                                // End of stream ends the task, and the finally block below then
                                // takes the client offline.
                                if(intLen < 0) return;
                                if(intLen > 0){
                                    // makeMessage returns null until a whole message has been
                                    // assembled from the bytes read so far.
                                    readStr = mBuffer.makeMessage(buf, intLen);
                                    if (readStr == null) continue;

                                    printClientLog(String.format(Locale.CHINA,
                                            "Jedge socket message recieved %s.", readStr));

                                    // One read can hold several messages; getNextMessage hands out
                                    // the rest, and each non-empty one resets the TTL and wakes a
                                    // single waiting reader.
                                    while (true){

                                        if(!readStr.isEmpty()){
                                            synchronized (mTtlCtrl){
                                                mTtl = ival_init_ttl;
                                            }
                                            synchronized (mMessageQueue) {
                                                mMessageQueue.add(readStr);
                                                mMessageQueue.notify();
                                            }
                                        }

                                        readStr = mBuffer.getNextMessage();
                                        if (readStr == null) break;
                                    }
                                }
                            }

                        } catch (Exception e) {
                            errLog(String.format(Locale.CHINA, "Channel read broken [%s:%d], %s ...", mJESockHost, mJESockPort, (mQuit? "quitting":"restarting")));
                        }
                        finally {
                            // Any end of the read loop outside shutdown triggers the offline and
                            // restart path.
                            if(!mQuit)  JESocketClientOffline();
                        }

                    });

                    mConnected = true;

                } catch (Exception e) {
                    errLog(String.format(Locale.CHINA,"Connection making to [%s:%d] failed :  %s .", mJESockHost, mJESockPort, e.getMessage()));
                    mConnected = false;
                }
                break;
            default:
                break;
        }

        try {

            if (dmSocket != null) dmSocket.close();
            dmSocket = new MulticastSocket();
            // Every outgoing datagram and the sender check in isFromJESocketServer use this
            // resolved address.
            address = InetAddress.getByName(mJESockHost);
            // Datagram receives give up after 6 s, which is how UDP readers get back to check
            // mQuit and mConnected.
            dmSocket.setTimeToLive(64);
            dmSocket.setSoTimeout(6 * 1000);

            mConnected = true;

        } catch (IOException e) {
            e.printStackTrace();
            mConnected = false;
        }

        return mConnected;
    }

    /**
     * Runs on pool threads until shutdown or disconnect. Each message is offered first to the
     * function-message check, then to the subclass hook, then to data delivery, and the first step
     * that returns true stops the chain.
     */
    private void tryHandleJESocketMessages(){
        mMsgHandling = true;
        while (!mQuit && mConnected){

            JSONObject msg = readJESocketMessage(mLinkType);

            if(msg == null) {
                // TCP sleeps up to 10 s while the queue is still empty, checked under its lock so a
                // message queued meanwhile is not missed. Woken early when the TCP reader queues a
                // message or the socket closes. A UDP read has already waited on the socket, so it
                // reads again at once.
                synchronized (mMessageQueue) {
                    if (mLinkType == JESocketType.typeTcp && mMessageQueue.isEmpty()) tryWait(mMessageQueue, ival_socket_read_interval);
                }
                continue;
            }

            try {

                if(handleJESocketFunctionMessage(msg)) continue;

                if(onSocketMessageReceived(msg)) continue;

                deliverJedgeDataMessage(msg);
            } catch (Exception e) {
                // An exception from one message is printed and the loop goes on to the next.
                e.printStackTrace();
            }
        }
        mMsgHandling = false;
        SystemUtils.notifyObject(mMsgHandleCtrl);
    }



    /**
     * Override to consume a message before data delivery; returning true stops it there.
     */
    protected boolean onSocketMessageReceived(JSONObject msg){
        //Custom message process
        return false;
    }

    private void clearThreadPool(){
        synchronized (mAccCtrl) {
            mMsgThreadPool.shutdown();
        }
    }

    @Override
    public void postJedgeMessage(String uri, JSONObject param) {
        doPostJedgeMessage(null, uri, param);
    }

    /**
     * targetModual is passed through to addJedgeMessageCallInfor, which in this class ignores it.
     * The message goes out without waiting for any reply.
     */
    protected void doPostJedgeMessage(String targetModual, String uri, JSONObject param) {

        synchronized (mAccCtrl){
            if(!mActive) {
                printClientLog(String.format(Locale.CHINA, "Warning, client is not active, message not posted [%s]::%s ...", mServiceKey, uri));
                return;
            }
        }

        if(param == null) param = new JSONObject();
        addJedgeMessageCallInfor(param, uri, targetModual, mClientName);

        sendJESocketMessage(param.toString());
    }



    /**
     * In this class only param and uri are used; the module names are left for subclasses that
     * override this.
     */
    protected void addJedgeMessageCallInfor(JSONObject param, String uri, String targetModual, String sourceModual){
        JESocketUtil.addJedgeCallInfoToMessage(param, uri);
    }

    @Override
    public JSONObject postJedgeRequest(String uri, JSONObject param) {
        return doPostJedgeRequest(null, uri, param);
    }

    /**
     * Blocks the calling thread until the matching response arrives or the timeout runs out. The
     * call is registered before sending so a quick response finds it in mCallMap.
     */
    protected JSONObject doPostJedgeRequest(String targetModual, String uri, JSONObject param) {

        SyncCall call;

        synchronized (mAccCtrl){
            // Requests are gated on the link flag mConnected, not on mActive, so they can go out
            // before login has completed.
            if(!mConnected) {
                return JedgeResult(100, String.format(Locale.CHINA, "JESocket Client is offline, request to %s/%s not posted.", mServiceKey, uri));
            }

            if(param == null) param = new JSONObject();
            call = addJedgeRequestCallInfor(param, uri, targetModual, mClientName);

            synchronized (mCallMap){
                mCallMap.put(String.valueOf(call.mCallId), call);
            }
        }

        sendJESocketMessage(param.toJSONString());
        Integer to = param.getInteger("~to");

        // A missing or smaller "~to" is raised to JESocketUtil.ival_call_timeout, so callers can
        // lengthen the wait but not shorten it.
        if(to == null || to < JESocketUtil.ival_call_timeout) to = JESocketUtil.ival_call_timeout;
        // A response can arrive before the wait begins; its notify would then be missed.
        synchronized (call) {
            if (call.mResult == null) tryWait(call, to);
        }
        // A call that timed out leaves the map too; a response that came first has removed it.
        synchronized (mCallMap) {
            mCallMap.remove(String.valueOf(call.mCallId));
        }

        // The call block is stripped from the response before it is returned to the caller.
        if(call.mResult != null) {
            call.mResult.remove("~c");
            return call.mResult;
        }

        return TimeoutResult(mServiceKey, uri);

    }

    /**
     * Returns the SyncCall whose mCallId keys the pending entry; subclasses can override to add
     * module routing.
     */
    protected SyncCall addJedgeRequestCallInfor(JSONObject param, String uri, String targetModual, String sourceModual){
        return JESocketUtil.addJedgeCallInfoToRequest(param, uri);
    }


    /**
     * Its result becomes the reply when a request has no handler, and it can be overridden to
     * change that reply.
     */
    protected JSONObject MgbusClientUnhandledMgbusMessage(String uri, JSONObject msg){

        warnLog(String.format(Locale.CHINA, "Unhandled jedge socket message [%s]: %s ", uri, msg.toJSONString()));
        return UnhandledResult(mClientName);
    }


    /**
     * Turns a received call block into the reply's by swapping source and target: {s:"A", t:"B"}
     * becomes {s:"B", t:"A"}, and {s:"A"} alone becomes {t:"A"}.
     */
    private void switchCallInfo(JSONObject callInfo){
        Object s = callInfo.remove("s");
        Object t = callInfo.remove("t");
        if(s != null) callInfo.put("t", s);
        if(t != null) callInfo.put("s", t);
    }

    /**
     * @param runnable task runnable
     */
    @Override
    public void postThread(Runnable runnable){

        // A pool that was shut down is replaced, so posting after a new start still runs the task.
        // Work posted while the client is shut down is dropped, so no pool outlives the shutdown.
        if (mMsgThreadPool.isShutdown()) {
            // After shutdown the pool is gone and mQuit is set, so tasks posted then are dropped
            // without any message.
            if (mQuit) return;
            mMsgThreadPool = Executors.newFixedThreadPool(mThreadCount);
        }

        // A rejected submit is retried up to four times, 50 ms apart; if all four fail the task is
        // lost and only the pool state is logged.
        short tryCnt = 4;
        for (; tryCnt > 0; tryCnt--) {
            try {
                mMsgThreadPool.submit(runnable);
                break;
            } catch (RejectedExecutionException e) {
                tryWait(mAccCtrl, 50);
            }
        }

        //log the pool state when all submit tries were rejected
        if (tryCnt < 1) {
            int ac, qu, pz, cor; long cm, task;
            // Executors.newFixedThreadPool returns a ThreadPoolExecutor, which is why these casts
            // hold.
            ac = ((ThreadPoolExecutor) mMsgThreadPool).getActiveCount();
            pz = ((ThreadPoolExecutor) mMsgThreadPool).getPoolSize();
            qu = ((ThreadPoolExecutor) mMsgThreadPool).getQueue().size();
            cm = ((ThreadPoolExecutor) mMsgThreadPool).getCompletedTaskCount();
            task = ((ThreadPoolExecutor) mMsgThreadPool).getTaskCount();
            cor = ((ThreadPoolExecutor) mMsgThreadPool).getCorePoolSize();
            highLog(String.format(Locale.CHINA, "ThreadPool: active %d, qued %d, pool :%d(max: %d ,core %d), task %d (completed task : %d)",
                    ac, qu, pz, mThreadCount, cor, task, cm));
        }
    }

    @Override
    public boolean isActive(){
        return mActive;
    }

    /**
     * A response whose call id matches a waiting request is handed to that request on this reader
     * thread. Every other message is handled on a pool task, so slow handlers do not hold up
     * reading.
     */
    private void deliverJedgeDataMessage(JSONObject msg){
        if(JESocketUtil.isJedgeServiceResponse(msg)) //a sync response
        {
            int callid = JESocketUtil.getJedgeCallId(msg);
            // A negative id means the response carries no usable call id, so it goes to the
            // handlers.
            if(callid > -1){

                SyncCall call;
                synchronized (mCallMap) {
                    call = mCallMap.remove(String.valueOf(callid));
                    if (call == null) {
                        warnLog(String.format(Locale.CHINA,
                                "Response for callid [%d] not found.\n\t::%s", callid, msg.toJSONString()));
                    } else {
                        JESocketUtil.removeCallInfo(msg);
                        // The result is stored before the notify; the requester checks mResult
                        // under the call lock, so a response that comes before its wait still gets
                        // through.
                        call.mResult = msg;

                        synchronized (call) {
                            call.notifyAll();
                        }
                    }
                }

                //responses without a waiting call go on to the handlers
                if (call != null) return;
            }
        }


        postThread(() -> {
            String uri = msg.getString("uri");
            // Messages without a uri are dropped, since no handler can be chosen.
            if(uri == null || uri.isEmpty()) return;

            // Responses prefer message handlers, then request handlers, and are never answered.
            if(JESocketUtil.isJedgeServiceResponse(msg)){

                JMgMessageHandler mh = mMessageHandlers.get(uri);
                if (mh == null) mh = mMessageHandlers.get(JESocketUtil.vkey_default_handler);
                if (mh != null){
                    mh.OnMgubusMessage(uri, msg);
                } else {
                    JMgRequestHandler rh = mRequestHandlers.get(uri);
                    if (rh == null) rh = mRequestHandlers.get(JESocketUtil.vkey_default_handler);
                    if (rh != null){
                        rh.OnMgbusRequest(uri, msg);
                    } else {
                        MgbusClientUnhandledMgbusMessage(uri, msg);
                    }
                }

            } else {
                // Requests prefer request handlers, then message handlers, then the unhandled
                // reply, and always get a reply sent back.
                JSONObject callInfo = msg.getJSONObject("~c");

                if (callInfo == null) callInfo = new JSONObject();
                JMgRequestHandler rh = mRequestHandlers.get(uri);
                if (rh == null) rh = mRequestHandlers.get(JESocketUtil.vkey_default_handler);

                JSONObject result;
                if (rh != null) {
                    printClientLog(String.format(Locale.CHINA, "Jedge socket  request handling with uri %s.", uri));
                    result = rh.OnMgbusRequest(uri, msg);
                    // A handler that returns null still produces an ok reply, status 200.
                    if (result == null) result = RequestResult(200, "ok");

                } else {
                    JMgMessageHandler mh = mMessageHandlers.get(uri);
                    if (mh == null) mh = mMessageHandlers.get(JESocketUtil.vkey_default_handler);
                    if (mh != null) {
                        mh.OnMgubusMessage(uri, msg);
                        result = RequestResult(200, "ok");
                    } else {
                        try {
                            result = MgbusClientUnhandledMgbusMessage(uri, msg);
                        } catch (Exception e) {
                            result = JedgeResult(504, "error inside");
                            e.printStackTrace();
                        }
                    }
                }

                // automatic reply without postReponse
                callInfo.remove("r");
                // The reply carries the request's call block with "r" removed and source and
                // target swapped, so it routes back to the sender.
                switchCallInfo(callInfo);
                result.put("~c", callInfo);

                sendJESocketMessage(result.toJSONString());
            }
        });
    }

    // handle the function message received from server
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    private boolean handleJESocketFunctionMessage(JSONObject msg){

        // Only messages whose "~c" block holds a non-empty command "c" count as function messages;
        // any others go on to normal handling.
        JSONObject funcBlock = msg.getJSONObject("~c");
        if(funcBlock == null || funcBlock.isEmpty()) {
            return  false;
        }

        String cmd = funcBlock.getString("c");
        if(cmd == null || cmd.isEmpty()) return  false;

        // "l" carries the login result and "b" is a server heartbeat that restores the full TTL.
        // "q" is a remote quit that takes the client offline on a pool task, while "g" and "m" are
        // consumed with no action. Any other command falls through and returns false.
        switch (cmd){
            case "l":
                checkLoginOk(msg);
                return true;
            case "b":
                synchronized (mTtlCtrl){
                    mTtl = ival_init_ttl;
                }
                return true;
            case "q":
                warnLog("Remote quit.");
                postThread(this::JESocketClientOffline);
                return true;
            case "g":
            case "m":
                return true;
        }

        return false;
    }

    /**
     * Login counts as successful only when the command is "l" and the payload holds a non-empty
     * "name". Either outcome wakes tryLogin.
     */
    protected void checkLoginOk(JSONObject msg){

        JSONObject d = msg.getJSONObject("~c");
        if (d != null){
            String c = d.getString("c");
            if("l".equals(c)) {
                JSONObject s = msg.getJSONObject("payload");
                if (s != null && !s.isEmpty()) {
                    String m = s.getString("name");
                    if (m != null && !m.isEmpty()) {

                        // The server-given name replaces the local one, so later login messages
                        // and logs use it.
                        if (!mClientName.equals(m)) {
                            highLog("Client changed to : " + m);
                            mClientName = m;
                        }

                        mLoginOk = true;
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
     * Takes the client down and schedules a new start loop. The first caller wins, and calls while
     * a restart or a start is already running are ignored, so a failure during start is handled by
     * the start loop itself.
     */
    private void JESocketClientOffline(){
        synchronized (mAccCtrl) {
            if (mRestarting || mStarting) return;
            mRestarting = true;
            mActive = false;
        }

        closeSocket();
        closeTimer();
        // Wakes any thread sleeping on mAccCtrl, such as a start loop in its reconnect wait.
        tryNotify(mAccCtrl);

        if (mJEClientEventListener != null){
            postThread(() -> {
                try {
                    mJEClientEventListener.onMgbusDisconnected(mJESockHost, mJESockPort);
                } catch (Exception ignored) {
                }
            });
        }

        postThread(() -> {
            //restart
            warnLog(String.format(Locale.CHINA,
                    "JESocket offline, wait for %d seconds to connect (%s:%d) again ... ",
                    ival_mgbus_reconnect_interval/1000, mJESockHost, mJESockPort));

            // The restart waits 3 s, unless something notifies mAccCtrl sooner; mRestarting stays
            // set until the start loop returns.
            tryWait(mAccCtrl, ival_mgbus_reconnect_interval);
            startSocketClient();

            synchronized (mAccCtrl){ mRestarting = false;}
        });
    }

    /**
     * Closes the datagram socket, which every link type opens, and the TCP socket, then clears
     * both fields. Clearing mConnected and mLoginOk, then waking the queue, makes every reader
     * leave its loop.
     */
    private void closeSocket(){
        try {
            if (dmSocket != null) dmSocket.close();
            // Only the TCP link type opens mSocket, so it is closed only for link types other than
            // UDP.
            if (mLinkType != JESocketType.typeUdp) {
                mSocket.close();
            }
        } catch (Exception ignored) {
        } finally {
            mSocket = null;
            dmSocket = null;
        }
        mConnected = false;
        mLoginOk = false;
        synchronized (mMessageQueue){
            mMessageQueue.notifyAll();
        }
    }


    private Timer mTimer = null;
    /**
     * Ticks every 1000 ms after a 1000 ms delay. Every 60th tick (60000/1000) a heartbeat "b" is
     * sent, and every tick takes 1000 ms from the TTL.
     */
    private void startHeartbeat(){

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                mBeatCount++;
                if(mBeatCount >= ival_heartbeat_interval/1000 ) {
                    sendJESocketMessage(getMessageFromTemplate("b"));
                    mBeatCount = 0;
                }

                synchronized (mTtlCtrl) {
                    mTtl -= 1000;
                    // From 240000 the TTL falls below 1000 on the 240th tick with no reset, and
                    // the client then goes offline; in TCP mode any received message resets it, in
                    // UDP only a "b" function message does.
                    if (mTtl < 1000) {
                        errLog("Module timeout");
                        JESocketClientOffline();
                    }
                }
            }
        }, 1000, 1000);
    }

    @SuppressWarnings("RedundantIfStatement")
    protected boolean sendJESocketMessage(String msg) {

        // Each message goes out terminated by a newline; a null or empty message sends nothing and
        // still reports true.
        String sent = msg + "\n";
        if(msg == null ||msg.isEmpty()) return true;

        // getBytes() without an argument uses the platform's default charset.
        byte[] bytes = sent.getBytes();

        switch (mLinkType) {
            case typeTcp:

                break;
            default:

                // Sends are serialized on mAccCtrl so a close from another thread cannot clear
                // dmSocket in the middle of a send.
                synchronized (mAccCtrl) {
                    if(dmSocket == null) { return false;}

                    // The destination is the address resolved in prepareJESocket and the current
                    // mJESockPort.
                    DatagramPacket dataPacket = new DatagramPacket(bytes, bytes.length, address, mJESockPort);
                    try {
                        dmSocket.send(dataPacket);
                        printClientLog(String.format(Locale.CHINA, "Udp string sent : %s ", sent) );
                        onSocketMessageSent(msg);
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed UDP send drops the socket and starts the offline path, then
                        // leaves the switch.
                        if(dmSocket != null) {
                            try {
                                dmSocket.close();
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                            finally {
                                dmSocket = null;
                            }
                        }
                        errLog("udp send fail");
                        JESocketClientOffline();

                    }
                }
                break;
        }

        // TCP sends come here; for UDP mSocket is never assigned, so a failed UDP send ends here
        // with false.
        synchronized (mAccCtrl) {
            if(mSocket == null) { return false;}

            try {

                OutputStream os = mSocket.getOutputStream();
                os.write(bytes);
                printClientLog( String.format(Locale.CHINA, "Tcp string sent : %s ", sent));
                onSocketMessageSent(msg);
                return true;

            } catch (IOException e) {
                e.printStackTrace();
                if(mSocket != null) {
                    try {
                        mSocket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } finally {
                        mSocket = null;
                    }
                }
                errLog("tcp send fail");
            }
        }

        // Reached after a failed TCP write, or with no socket at all, so the client goes offline
        // and reports the failure.
        JESocketClientOffline();
        return false;
    }

    /**
     * Override to observe each message after it has been written to the socket.
     */
    protected void onSocketMessageSent(String msg){
        //Custom message process after sent by jedge socket client
    }


    /**
     * Starts an asynchronous CMDns query and returns at once; the callback picks a host and the
     * start loop learns of it through waitForHostSelected.
     */
    @Override
    public void findMgbusHost(String serviceKey, String subnet){
        //use service key to search host in local network

        mServiceFound = false;

        printClientLog(String.format(Locale.CHINA, "Trying to find %s from local network for subnet (%s):===--->", serviceKey, mSubnet));

        // The query protocol string follows the link type, "tcp" or "udp".
        CMDns.queryService(new CMDns.QueryService(subnet,
                mLinkType == JESocketType.typeTcp ? "tcp" : "udp",
                serviceKey,
                6, "a",
                (hl, host, port) -> {

                    synchronized (mFindAccCtrl){

                        // Results that come after a host was found, or while a selection is
                        // running, are ignored.
                        if (mServiceFound || mServiceFinding) return;

                        if (hl.length > 0) {

                            mServiceFinding = true;

                            int index;
                            if (mMultiHostSelector != null) {
                                index = mMultiHostSelector.selectHost(hl);
                            } else {
                                index = defaultFindHostSelector(hl);
                            }

                            mServiceFinding = false;

                            // An index out of range, such as -1 from a selector with no choice,
                            // selects nothing from this result.
                            if (index > -1 && index < hl.length) {
                                CMDns.CMdnsHost h = hl[index];
                                onHostSelected(h.host, h.port);
                            }
                        }
                    }
                }
        ));
    }

    //Found node for client, call it to discard current finding if already started
    public void onHostSelected(String host, int port){
        // Stops discovery, stores the host and port, and wakes both the discovery wait and the
        // start loop; it can also be called directly to supply a host.
        CMDns.stopQueries();

        mJESockHost = host;
        mJESockPort = port;

        synchronized (mServiceFindWait) {
            mServiceFound = true;
            mServiceFindWait.notifyAll();
        }

        printClientLog(String.format(Locale.CHINA, "Service found from (%s):===--->", host));
        printClientLog(String.format(Locale.CHINA, "\t\tService found on %s:%d", host, port));
        tryNotify(mAccCtrl);
    }

    //quit the host find loop
    public void quitHostFinding(){
        // Ends a discovery wait with the current host and port unchanged, so the start loop
        // retries whatever they hold.
        CMDns.stopQueries();
        synchronized (mServiceFindWait) {
            mServiceFound = true;
            mServiceFindWait.notifyAll();
        }
        tryNotify(mAccCtrl);
    }

    /**
     * Waits at most waitMs and returns at once if a host is already marked found; the returned
     * value is the flag at wake time.
     */
    @Override
    public boolean waitForHostSelected(int waitMs){
        synchronized (mServiceFindWait) {
            if(!mServiceFound) tryWait(mServiceFindWait, waitMs);
            return mServiceFound;
        }
    }



    // send the login message and wait for the login response

    protected boolean tryLogin(){

        // When no reader has marked itself running yet, a 2 s pause gives the just-posted readers
        // time to start before the login reply can arrive.
        if(!mMsgHandling) SystemUtils.tryWait(2000);

        printClientLog(String.format(Locale.CHINA, "Try login to %s : %d ... ",mJESockHost, mJESockPort));

        if(!sendJESocketMessage(getMessageFromTemplate("l"))) return  false;

        int timeoutCount = 3;

        // Up to three 2 s waits, about 6 s, for checkLoginOk to set mLoginOk on a reader thread.
        while (!mLoginOk && timeoutCount > 0){
            printClientLog(String.format(Locale.CHINA, "Wait for login response to %s : %s, counts(%d) ... ",mJESockHost, mJESockPort, timeoutCount));
            SystemUtils.tryWaitforSingal(mLoginCtrl, 2000);
            timeoutCount--;
        }

        return mLoginOk;
    }

    //build the function message for the given command

    protected String getMessageFromTemplate(String cmd){

        // "l" fills the login template with the current client name; "q" and "b" return fixed
        // templates, and any other command gives "{}".
        switch (cmd){
            case "l":
                return String.format(Locale.CHINA, JESocketUtil.sval_message_login, mClientName);
            case "q":
                return JESocketUtil.sval_message_quit;
            case "b":
                return JESocketUtil.sval_message_heartbeat;
        }

        return "{}";
    }


    /**
     * Set by prepareJESocket and cleared by closeSocket; reader loops run only while it is true.
     */
    protected boolean mConnected;

    /**
     * TCP-only hand-off from the socket-reading task to reader tasks; its monitor also wakes idle
     * readers.
     */
    private final Queue<String> mMessageQueue = new LinkedList<>();

    /**
     * Holds partial data between reads until a whole message is formed.
     */
    private final JEByteBuffer mBuffer = new JEByteBuffer();

    /**
     * Shared receive buffer: the TCP read task reads into it, and in UDP mode readPacket is backed
     * by it.
     */
    private final byte[] buf = new byte[JESocketUtil.i_buff_len];

    private final DatagramPacket readPacket = new DatagramPacket(buf, buf.length);

    /**
     * Returns one parsed JSON object, or null when there is nothing to read, the data is
     * incomplete, or it does not parse as an object.
     */
    protected JSONObject readJESocketMessage(JESocketType sockType){

        Object dl = null;

        switch (sockType){
            case typeTcp:

                String result;

                synchronized (mMessageQueue) {
                    result = mMessageQueue.poll();
                }

                if(result != null) {
                    try {
                        dl = JSONObject.parse(result);
                    }
                    catch (Exception ignored){}

                    if (dl instanceof JSONObject) return (JSONObject) dl;
                }

                return null;

            default:
                // Readers share readPacket, buf and mBuffer, so they take turns from receive to
                // parse.
                synchronized (readPacket) {
                    try{
                        do {
                            // Datagrams from any other address are skipped, and the loop receives
                            // again until the server sends one or the 6 s timeout fires.
                            dmSocket.receive(readPacket);
                        } while (!isFromJESocketServer(readPacket));

                        printClientLog("Recieved raw : " + readPacket.toString());
                        // The packet's length bounds how much of buf is used, so leftover bytes
                        // from a longer earlier packet are ignored.
                        result = mBuffer.makeMessage(buf, readPacket.getLength());
                        if (result == null) return null;

                        printClientLog("Bufferrd out : "+result);
                        try {
                            dl = JSONObject.parse(result);
                        } catch (Exception ignored) {

                        }
                        if(dl instanceof JSONObject) return (JSONObject) dl;

                        return null;

                    }catch (SocketException | SocketTimeoutException e){ //timeout no message
                        // A timeout or a closed socket both give null, and the reader loop then
                        // rechecks its flags.
                        return null;

                    }catch (Exception e){
                        // Other failures, such as a null dmSocket, are printed unless the client
                        // is quitting.
                        if(!mQuit) e.printStackTrace();
                        return null;
                    }
                }

        }

    }






    /**
     * An unresolved server address accepts no packets at all.
     */
    private boolean isFromJESocketServer(DatagramPacket packet){
        InetAddress server = address;
        return server != null && server.equals(packet.getAddress());
    }

    // select one nappro host

    public void setMultiHostSelector(MultiHostSelector selector){
        mMultiHostSelector = selector;
    }

    private String lastHost;
    protected int defaultFindHostSelector(CMDns.CMdnsHost[] hl){
        int i = 0;

        // Null entries are skipped, but i still counts them, so the index stays aligned with hl.
        for (CMDns.CMdnsHost h : hl) {
            if (h != null) {
                //select local host first
                if ("127.0.0.1".equals(h.host)) return i;
                //select last selected host
                if (lastHost != null
                        && lastHost.equals(h.host)) return i;
            }
            ++i;
        }

        return (hl.length > 0 ? 0:-1) ;

    }

    @Override
    public void shutdown(){

        // Runs under mAccCtrl, so it cannot overlap the final activation step of a start loop, and
        // quitStarting in that loop sees mQuit afterwards.
        synchronized (mAccCtrl) {
            mQuit = true;
            mActive = false;

            closeSocket();

            closeTimer();

            tryNotify(mAccCtrl);
            // Waking the discovery wait lets a start loop blocked in waitForHostSelected reach its
            // quit check.
            tryNotify(mServiceFindWait);

            while (mActive) tryWait(mAccCtrl, 50);
            // Shuts the pool down; a later start creates a new one.
            clearThreadPool();
        }
    }

    /**
     * Safe to call twice: after the first call mTimer is null and the second does nothing.
     */
    private void closeTimer(){
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

}
