package com.syvovio.jedge;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.jedge.JESocketUtil.JESocketType;
import com.syvovio.jedge.stubs.Hosts;
import com.syvovio.jedge.stubs.MgbusServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * The socket client against the stand-in server.
 */
public class SocketClientTest {
    private static JESocketClient asker, answerer;
    /**
     * Holds events as strings such as "connected:<port>" or "note:<v>". It is shared across tests,
     * so each test that reads it clears it first.
     */
    private static final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    private static JESocketClient socket(String name, int port, boolean tryLocal) {
        return new JESocketClient("", "127.0.0.1", port, name, 6, tryLocal, true, false, false);
    }

    private static JESocketClient.JMgClientEventListener listener() {
        return new JESocketClient.JMgClientEventListener() {
            public void onMgbusConnected(String host, int port) {
                got.add("connected:" + port);
            }

            public void onMgbusDisconnected(String host, int port) {
                got.add("disconnected:" + port);
            }
        };
    }

    /**
     * Throws NoSuchFieldException if the field is renamed, so renaming dmSocket or mTtl in
     * JESocketClient breaks these tests.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field f = JESocketClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * A plain socket request names its target by carrying its own call info.
     */
    private static JSONObject to(String module, String uri) {
        // For example, to("answerer", "/echo") gives
        // {"~c":{"r":1,"t":{"m":"answerer"}},"uri":"/echo"}.
        JSONObject p = JSONObject.parseObject("{\"~c\":{\"r\":1,\"t\":{}}}");
        p.getJSONObject("~c").getJSONObject("t").put("m", module);
        p.put("uri", uri);
        return p;
    }

    @BeforeClass
    public static void up() throws Exception {
        Bus.up();
        asker = socket("asker", Hosts.port, true);
        asker.start("mgbus", JESocketType.typeTcp);
        answerer = socket("answerer", Hosts.port, true);
        // answerer's handlers are all set before it starts, and both shared clients pass through
        // Bus.active before any test uses them.
        answerer.setRequestHandler("/echo", (uri, p) -> JESocketUtil.RequestResult(200, p.getString("v")));
        // Returns null, yet the tests expect code 200 for requests to /silent.
        answerer.setRequestHandler("/silent", (uri, p) -> null);
        answerer.setRequestHandler("/slow", (uri, p) -> {
            // Blocks for 8 s, longer than the at-least-6 s wait that the 504 case measures, so no
            // answer arrives in time.
            JESocketUtil.tryWait(new Object(), 8000);
            return null;
        });
        answerer.setMessageHandler("/note", (uri, m) -> got.add("note:" + m.getString("v")));
        answerer.start("mgbus", JESocketType.typeTcp);
        Bus.active(asker);
        Bus.active(answerer);
    }

    @AfterClass
    public static void down() {
        asker.shutdown();
        answerer.shutdown();
    }

    @Test
    public void tcpLoginMakesClientActiveAndTellsListener() throws Exception {
        got.clear();
        JESocketClient c = socket("tcp1", Hosts.port, true);
        c.setJESocketEventLisnter(listener());
        assertTrue(c.start("mgbus", JESocketType.typeTcp));
        Bus.active(c);
        assertEquals("connected:" + Hosts.port, Bus.next(got));
        // Taken before shutdown so the test can check that shutdown closes the UDP socket, even on
        // a client started over TCP.
        DatagramSocket udp = (DatagramSocket) field("dmSocket").get(c);
        c.shutdown();
        assertFalse(c.isActive());
        assertTrue(udp.isClosed());
    }

    @Test
    public void startsAgainAfterShutdownWhileConnecting() throws Exception {
        // Port 1 has no server, so the first start keeps trying to connect. Shutdown lands while
        // it is still trying, then onHostSelected points the client at Hosts.port and a second
        // start must bring it up.
        JESocketClient c = new JESocketClient("", "127.0.0.1", 1, "late", 6, true, false, false, false);
        c.start("mgbus", JESocketType.typeTcp);
        Thread.sleep(2500);
        c.shutdown();
        Thread.sleep(200);
        c.onHostSelected("127.0.0.1", Hosts.port);
        c.start("mgbus", JESocketType.typeTcp);
        Bus.active(c);
        c.shutdown();
    }

    @Test
    public void udpLoginAndRequest() throws Exception {
        JESocketClient c = socket("udp1", Hosts.port, true);
        // Called without a socket type, unlike the TCP tests.
        c.start("mgbus");
        Bus.active(c);
        // With no target named, the server hands a request to its module mgs.
        assertEquals(200, c.postJedgeRequest("/@c/ping", null).getIntValue("code"));
        // Past the 6 s receive timeout, the reader still hears the answer.
        Thread.sleep(7000);
        assertEquals(200, c.postJedgeRequest("/@c/ping", null).getIntValue("code"));
        c.shutdown();
    }

    @Test
    public void udpClientStaysBackAfterItsTtlRunsOut() throws Exception {
        JESocketClient c = socket("udp2", Hosts.port, true);
        got.clear();
        c.setJESocketEventLisnter(listener());
        c.start("mgbus");
        assertEquals("connected:" + Hosts.port, Bus.next(got));
        // As if the server had said nothing for 239 s.
        field("mTtl").setInt(c, 1000);
        // Expects a disconnect and then a reconnect. The 2.5 s of quiet that follows, with the
        // client active, shows the client does not drop again right away.
        assertEquals("disconnected:" + Hosts.port, Bus.next(got));
        assertEquals("connected:" + Hosts.port, Bus.next(got));
        Thread.sleep(2500);
        assertTrue(got.isEmpty() && c.isActive());
        c.shutdown();
    }

    @Test
    public void udpReadersLoseNoMessages() throws Exception {
        // Eight threads give two readers.
        JESocketClient c = new JESocketClient("", "127.0.0.1", Hosts.port, "udp3", 8, true, false, false, false);
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        c.setMessageHandler("/n", (uri, m) -> heard.add(m.getString("v")));
        c.start("mgbus");
        Bus.active(c);
        JMgbusClient sender = Bus.client("burst");
        // Values 0 to 99 are distinct, so the set counts each value once however often it is
        // delivered.
        for (int i = 0; i < 100; i++) {
            sender.postMgbusMessage("udp3", "/n", JSONObject.parseObject("{\"v\":\"" + i + "\"}"));
        }
        Set<String> all = new HashSet<>();
        // The loop ends when a 2 s poll returns null, when a value repeats (add returns false) or
        // when all 100 are in. The first wait goes through Bus.next.
        for (String v = Bus.next(heard); v != null && all.add(v) && all.size() < 100; v = heard.poll(2, TimeUnit.SECONDS)) {
        }
        assertEquals(100, all.size());
        sender.shutdown();
        c.shutdown();
    }

    @Test
    public void findsServerThroughCMDnsWhenNotTryingLocal() throws Exception {
        // Port 1 with tryLocal false leaves finding the server to CMDns. The selector records each
        // offered port and picks the entry on Hosts.port, or returns -1 if none matches.
        JESocketClient c = socket("finder", 1, false);
        BlockingQueue<Integer> offered = new LinkedBlockingQueue<>();
        c.setMultiHostSelector(hl -> {
            for (int i = 0; i < hl.length; i++) {
                offered.add(hl[i].port);
                if (hl[i].port == Hosts.port) {
                    return i;
                }
            }
            return -1;
        });
        c.start("mgbus", JESocketType.typeTcp);
        Bus.active(c);
        assertTrue(offered.contains(Hosts.port));
        c.shutdown();
    }

    @Test
    public void requestsGetAnswersOr404Or504Or100() throws Exception {
        JSONObject p = to("answerer", "/echo");
        p.put("v", "hi");
        // The /echo handler answers with p's "v" as the message.
        assertEquals("hi", asker.postJedgeRequest("/echo", p).getString("msg"));
        // No module named "nobody" exists, so the request gets 404.
        assertEquals(404, asker.postJedgeRequest("/x", to("nobody", "/x")).getIntValue("code"));
        // A prompt answer is taken at once, even one that comes before the asker starts waiting.
        for (int i = 0; i < 500; i++) {
            long start = System.currentTimeMillis();
            assertEquals(200, asker.postJedgeRequest("/silent", to("answerer", "/silent")).getIntValue("code"));
            // Each answer must come in well under the 6 s a request can wait.
            assertTrue(System.currentTimeMillis() - start < 3000);
        }

        long t0 = System.currentTimeMillis();
        assertEquals(504, asker.postJedgeRequest("/slow", to("answerer", "/slow")).getIntValue("code"));
        // Proves the 504 comes from waiting out the time limit, not from an early failure.
        assertTrue(System.currentTimeMillis() - t0 >= 6000);

        JESocketClient offline = socket("offline", Hosts.port, true);
        // A client that was never started answers the request itself, with code 100.
        assertEquals(100, offline.postJedgeRequest("/echo", to("answerer", "/echo")).getIntValue("code"));
    }

    @Test
    public void handlersAnswerByUriThenByDefault() throws Exception {
        assertEquals(200, asker.postJedgeRequest("/silent", to("answerer", "/silent")).getIntValue("code"));
        assertEquals(404, asker.postJedgeRequest("/other", to("answerer", "/other")).getIntValue("code"));
        // Once set, the default handler takes uris with no handler of their own. It is removed
        // below under the key "@default".
        answerer.setDefaultRequestHandler((uri, p) -> JESocketUtil.RequestResult(201, "default " + uri));
        assertEquals("default /other", asker.postJedgeRequest("/other", to("answerer", "/other")).getString("msg"));
        answerer.clearRequestHandler("@default");
        answerer.clearRequestHandler("/silent");
        // With both its own handler and the default cleared, /silent falls back to 404.
        assertEquals(404, asker.postJedgeRequest("/silent", to("answerer", "/silent")).getIntValue("code"));

        got.clear();
        JMgbusClient sender = Bus.client("sender");
        sender.postMgbusMessage("answerer", "/note", JSONObject.parseObject("{\"v\":\"n1\"}"));
        assertEquals("note:n1", Bus.next(got));
        answerer.clearMessageHandler("/note");
        // After its own handler is cleared, /note reaches the default message handler, which is
        // given the uri.
        answerer.setDefaultMessageHandler((uri, m) -> got.add("default:" + uri));
        sender.postMgbusMessage("answerer", "/note", new JSONObject());
        assertEquals("default:/note", Bus.next(got));
        sender.shutdown();
    }

    @Test
    public void reconnectsAfterServerRestarts() throws Exception {
        // Uses the next port, so stopping this server leaves the shared clients' server running.
        MgbusServer server = new MgbusServer(Hosts.port + 1, "other");
        server.start();
        JESocketClient c = socket("restart", Hosts.port + 1, true);
        got.clear();
        c.setJESocketEventLisnter(listener());
        c.start("mgbus", JESocketType.typeTcp);
        assertEquals("connected:" + (Hosts.port + 1), Bus.next(got));
        server.stop();
        assertEquals("disconnected:" + (Hosts.port + 1), Bus.next(got));
        // A fresh server on the same port. The client is never restarted, so it must reconnect by
        // itself.
        server = new MgbusServer(Hosts.port + 1, "other");
        server.start();
        try {
            assertEquals("connected:" + (Hosts.port + 1), Bus.next(got));
            assertTrue(c.isActive());
        } finally {
            c.shutdown();
            server.stop();
        }
    }
}
