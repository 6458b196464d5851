/*
 * Runs two mgbus clients: "ma" started normally and "mb" started with startAndroid, each binding
 * Greeter as "svc". The tests check login names, requests and messages between the two, 404
 * answers, and the query and check calls. They also cover events watched by callback and by
 * service method, watcher removal, shutdown and mgs online events. Greeter's @MgbusApi methods
 * answer the /svc/... URIs, and onBell pushes the event key into the shared queue. The last test
 * plays the server on a raw socket to see a watch resent under the name the server gives at login.
 */
package com.syvovio.jedge;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.jedge.service.JMgEventWatcher;
import com.syvovio.jedge.stubs.Hosts;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * Two mgbus clients over the stand-in server.
 */
public class MgbusClientTest {
    private static JMgbusClient a, b;
    private static final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    /**
     * Bound on both clients, so either can answer /svc/hello and /svc/onBell. hello replies 200
     * with "hello " plus the "who" field.
     */
    public static class Greeter extends JMgbusService {
        public Greeter(JMgbusModual holder) {
            super(holder);
        }

        @MgbusApi
        public QIData hello(QIData msg) {
            return JMgbusUtil.MgbusResult(200, "hello " + msg.getString("who"));
        }

        @MgbusApi
        public QIData onBell(QIData msg) {
            // A plain message has no key, so "method:null" is queued. For a watched event the
            // watch key is queued.
            got.add("method:" + msg.getObjSimpleFmtString("~e.k"));
            return null;
        }
    }

    @BeforeClass
    public static void up() throws Exception {
        Bus.up();
        a = Bus.client("ma");
        a.bindService("svc", new Greeter(a));
        b = new JMgbusClient("", "mb", 6, true);
        b.bindService("svc", new Greeter(b));
        b.startAndroid();
        Bus.active(b);
    }

    @AfterClass
    public static void down() {
        a.shutdown();
        b.shutdown();
    }

    @Test
    public void logsInUnderItsNameOnTheServersHost() {
        assertEquals("ma", a.getName());
        assertEquals(Hosts.host, a.getHostSn());
        // A module name ending in "<host>.local" with this client's host is local, and the same
        // name on any other host is not.
        assertTrue(a.isLocalModule("panel." + Hosts.host + ".local"));
        assertFalse(a.isLocalModule("panel.elsewhere.local"));
    }

    @Test
    public void requestsAndMessagesReachTheNamedModule() throws Exception {
        got.clear();
        b.setMgbusMessageWatcher((mod, uri, msg) -> got.add(mod + uri));
        // b's message watcher sees each incoming request and message as sender module plus URI,
        // here "ma/@c/ping" and then "ma/svc/hello".
        assertEquals(200, a.postMgbusRequest("mb", "/@c/ping", new JSONObject()).getIntValue("code"));
        assertEquals("ma/@c/ping", Bus.next(got));
        a.postMgbusMessage("mb@" + Hosts.host, "/svc/hello", new JSONObject());
        assertEquals("ma/svc/hello", Bus.next(got));
        // Removes the watcher, so later traffic to mb no longer lands in the queue.
        b.setMgbusMessageWatcher(null);

        JMgbusService svc = a.findService("svc");
        assertEquals("hello bob", svc.postServiceRequest("mb", "/svc/hello", new QData().putString("who", "bob")).getString("msg"));
        svc.postServiceMessage("mb", "/svc/onBell", new QData());
        assertEquals("method:null", Bus.next(got));
    }

    @Test
    public void servicesAnswerByMethodAnd404ForUnknown() {
        JMgbusService svc = a.findService("svc");
        // An unknown method on a known service gets 404, and so does an unknown service.
        assertEquals(404, svc.postServiceRequest("mb", "/svc/nothing", new QData()).getInteger("code"));
        assertEquals(404, svc.postServiceRequest("mb", "/none/hello", new QData()).getInteger("code"));
        assertTrue(java.util.Arrays.asList(b.getServiceList()).contains("svc"));

        QIData qs = svc.postServiceRequest("mb", "/@c/qs", new QData());
        assertTrue(qs.get("param").toString().contains("svc"));
        // Registering function "lamp" on mb's "@c" service makes checkModuleFunction true for it
        // and false for "oven".
        b.findService("@c").registerFunction("lamp");
        assertTrue(svc.checkModuleFunction("mb", "lamp"));
        assertFalse(svc.checkModuleFunction("mb", "oven"));

        assertTrue(svc.checkServiceEvent("mb", "@t", "OnModuleConnected"));
        assertFalse(svc.checkServiceEvent("mb", "@t", "nothing"));
        assertTrue(svc.checkServicecheckHandler("mb", "svc", "hello"));
        assertFalse(svc.checkServicecheckHandler("mb", "svc", "nothing"));
    }

    @Test
    public void watchedEventsArriveByCallbackAndByMethod() throws Exception {
        got.clear();
        b.DefEvent("bell");
        // The watching hook reports the watcher's module and key, so each watch is seen arriving
        // on mb before its event is fired.
        b.handleEventWatching("bell", (w, key, p) -> got.add("watched:" + w.getWatcherModule() + ":" + w.getKey()));
        a.watchServiceEvent("mb", "bell", "k1", msg -> got.add("callback:" + msg.getObjSimpleFmtString("~e.k") + ":" + msg.getString("v")));
        assertEquals("watched:ma:k1", Bus.next(got));
        // This form names a service method, onBell, to be called with key k2 instead of a
        // callback.
        a.findService("svc").watchServiceEvent("mb", "bell", "onBell", "k2");
        assertEquals("watched:ma:k2", Bus.next(got));

        b.trigEvent("bell", "k1", new QData().putString("v", "ring"));
        assertEquals("callback:k1:ring", Bus.next(got));
        b.trigEvent("bell", "k2", new QData());
        assertEquals("method:k2", Bus.next(got));
    }

    @Test
    public void clearedWatcherIsRemovedRemotelyAndHearsNoMore() throws Exception {
        got.clear();
        b.DefEvent("knock");
        b.handleEventWatching("knock", (w, key, p) -> got.add("watched:" + w.getWatcherId()));
        b.handleEventUnwatching("knock", (w, key, p) -> got.add("unwatched:" + w.getWatcherId()));
        a.watchServiceEvent("mb", "knock", "@", msg -> got.add("heard"));
        String watched = Bus.next(got);
        // The watcher id parsed here is sent back below to address the watcher after it has been
        // cleared.
        int id = Integer.parseInt(watched.substring("watched:".length()));
        b.trigEvent("knock", "@");
        assertEquals("heard", Bus.next(got));

        a.findService("@c").clearEventWatcher(JMgEventWatcher.makeWatcherKey("mb", "knock"));
        assertEquals("unwatched:" + id, Bus.next(got));
        // An event the remote module sent before the removal reached it.
        b.findService("@t").postServiceMessage("ma", "/@c/_ecb", new QData().putInteger("_i", id));
        // A message naming the cleared watcher's id must not reach its callback.
        assertNull(got.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void shutdownLeavesNoTimerOrPoolRunning() throws Exception {
        // Threads alive before the client starts, so only new Timer threads are checked
        // afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        JMgbusClient c = new JMgbusClient("", "quitter", 6, true);
        c.setMgbusMessageWatcher((mod, uri, msg) -> { });
        c.start();
        Bus.active(c);
        c.shutdown();
        // A request made after shutdown must not keep the pool from terminating.
        c.postMgbusRequest("mb", "/@c/ping", new JSONObject());
        assertTrue(c.getThreadPool().awaitTermination(10, TimeUnit.SECONDS));
        assertTrue(c.getThreadPool().isShutdown());
        Bus.until("timers ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("Timer")));
    }

    @Test
    public void mgsTellsOfModulesComingOnline() throws Exception {
        got.clear();
        a.watchMgbusEvent("online", "mc", msg -> got.add(msg.getString("module")));
        // The pause comes before mc logs in, so the online event arrives after the watch is in
        // place.
        Thread.sleep(1000);
        JMgbusClient c = Bus.client("mc");
        assertEquals("mc@" + Hosts.host, Bus.next(got));
        c.shutdown();
    }

    @Test
    public void watchesAreSentAgainUnderTheNameTheServerGives() throws Exception {
        // Listens on loopback on a port the system picks, with a backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            JMgbusClient c = new JMgbusClient("", "127.0.0.1", server.getLocalPort(), "before", 6, true, false);
            // Added before start, so the watch has to be sent after login completes.
            c.watchServiceEvent("mb", "bell", "@", msg -> { });
            c.start();
            try (Socket s = server.accept()) {
                // Sooner than the watcher's own retry, which comes after 10 s.
                s.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                // The first line the client writes is its login, carrying the name "before".
                assertTrue(in.readLine().contains("\"before\""));
                // The reply assigns the name "after". The next line must be the watch sent under
                // that name, and getName must return it.
                s.getOutputStream().write("{\"~c\":{\"c\":\"l\",\"s\":{\"m\":\"after\"}},\"host\":\"h\"}\n".getBytes(StandardCharsets.UTF_8));
                JSONObject watch = JSONObject.parseObject(in.readLine());
                assertEquals("/@t/watch", watch.getString("uri"));
                assertEquals("after", watch.getJSONObject("~c").getJSONObject("s").getString("m"));
                assertEquals("after", c.getName());
            } finally {
                c.shutdown();
            }
        }
    }
}
