// Stand-in for the mgbus server, which cannot be had here. It logs modules in over TCP and UDP on
// this machine only, answers heartbeats, routes every other message to the module it names, and
// publishes itself through CMDns as service "mgbus".
package com.syvovio.jedge.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.jedge.JESocketUtil;
import com.syvovio.jedge.cmdns.CMDns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class MgbusServer {
    /**
     * Told of each module that logs in or beats, and of each whose connection drops.
     */
    public interface Listener {
        void onModuleOnline(String name, String ip);

        void onModuleOffline(String name);
    }

    public final int port;
    public final String host;
    volatile Listener listener;
    private final Map<String, Peer> modules = new ConcurrentHashMap<>();
    private final Set<Peer> peers = ConcurrentHashMap.newKeySet();
    private final Map<SocketAddress, Peer> udpPeers = new ConcurrentHashMap<>();
    private ServerSocket tcp;
    private DatagramSocket udp;
    private Thread acceptor, receiver;
    private CMDns.PublishService tcpService, udpService;

    private abstract static class Peer {
        String name;

        abstract void send(String line);

        abstract String ip();

        void close() {
        }
    }

    private static class TcpPeer extends Peer {
        final Socket socket;

        TcpPeer(Socket socket) {
            this.socket = socket;
        }

        @Override
        synchronized void send(String line) {
            try {
                socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }

        @Override
        String ip() {
            return socket.getInetAddress().getHostAddress();
        }

        @Override
        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private class UdpPeer extends Peer {
        final InetSocketAddress address;

        UdpPeer(SocketAddress address) {
            this.address = (InetSocketAddress) address;
        }

        // One line a datagram: the client's reader takes one message from each.
        @Override
        void send(String line) {
            byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
            try {
                udp.send(new DatagramPacket(b, b.length, address));
            } catch (IOException ignored) {
            }
        }

        @Override
        String ip() {
            return address.getAddress().getHostAddress();
        }
    }

    public MgbusServer(int port, String host) {
        this.port = port;
        this.host = host;
    }

    public void start() throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(port, 50, local);
        udp = new DatagramSocket(new InetSocketAddress(local, port));
        acceptor = daemon(() -> {
            try {
                while (true) {
                    TcpPeer p = new TcpPeer(tcp.accept());
                    peers.add(p);
                    daemon(() -> serve(p));
                }
            } catch (IOException ignored) {
            }
        });
        receiver = daemon(() -> {
            byte[] buf = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                while (true) {
                    udp.receive(packet);
                    Peer p = udpPeers.computeIfAbsent(packet.getSocketAddress(), UdpPeer::new);
                    for (String line : new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).split("[\r\n]+")) {
                        handle(p, line);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        tcpService = CMDns.publishService(new CMDns.PublishService("tcp", "mgbus", 1, port, 3, 0, host));
        udpService = CMDns.publishService(new CMDns.PublishService("udp", "mgbus", 1, port, 3, 0, host));
    }

    /**
     * Withdraws the service, tells every client to quit and closes the sockets, returning when the
     * port is free again.
     */
    public void stop() throws InterruptedException {
        CMDns.withDraw(tcpService);
        CMDns.withDraw(udpService);
        for (Peer p : peers) {
            p.send(JESocketUtil.sval_message_quit.trim());
            p.close();
        }
        for (Peer p : udpPeers.values()) {
            p.send(JESocketUtil.sval_message_quit.trim());
        }
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        udp.close();
        // A socket closed while its thread waits on it is released only when that thread leaves.
        acceptor.join();
        receiver.join();
    }

    public void forEachModule(BiConsumer<String, String> action) {
        modules.forEach((name, p) -> action.accept(name, p.ip()));
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void serve(TcpPeer p) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                handle(p, line);
            }
        } catch (IOException ignored) {
        } finally {
            peers.remove(p);
            if (p.name != null && modules.remove(p.name, p) && listener != null) {
                listener.onModuleOffline(p.name);
            }
        }
    }

    private void handle(Peer p, String line) {
        JSONObject msg;
        try {
            msg = JSON.parseObject(line);
        } catch (Exception e) {
            return;
        }
        if (msg == null) {
            return;
        }
        JSONObject ci = msg.getJSONObject("~c");
        if (ci == null) {
            ci = new JSONObject();
            msg.put("~c", ci);
        }
        String cmd = ci.getString("c");
        if ("l".equals(cmd)) {
            login(p, msg, ci);
        } else if ("b".equals(cmd)) {
            p.send(JESocketUtil.sval_message_heartbeat.trim());
            online(p);
        } else if (cmd == null && p.name != null) {
            route(p, msg, ci);
        }
    }

    /**
     * Both login forms are taken, and the answer satisfies both: the mgbus one names the module in
     * "~c".s.m, the socket one in payload.name.
     */
    private void login(Peer p, JSONObject msg, JSONObject ci) {
        String name = module(ci, "s");
        if (name == null && msg.getJSONObject("payload") != null) {
            name = msg.getJSONObject("payload").getString("name");
        }
        if (name == null || name.isEmpty()) {
            return;
        }
        if (p.name != null) {
            modules.remove(p.name, p);
        }
        p.name = name;
        modules.put(name, p);
        JSONObject m = new JSONObject();
        m.put("m", name);
        JSONObject reply = JSON.parseObject("{\"~c\":{\"c\":\"l\"},\"payload\":{}}");
        reply.getJSONObject("~c").put("s", m);
        reply.getJSONObject("payload").put("name", name);
        reply.put("host", host);
        p.send(reply.toJSONString());
        online(p);
    }

    private void online(Peer p) {
        if (p.name != null && listener != null) {
            listener.onModuleOnline(p.name, p.ip());
        }
    }

    private static String module(JSONObject ci, String side) {
        JSONObject s = ci.getJSONObject(side);
        return s == null ? null : s.getString("m");
    }

    private void route(Peer p, JSONObject msg, JSONObject ci) {
        if (module(ci, "s") == null) {
            JSONObject s = ci.getJSONObject("s");
            if (s == null) {
                s = new JSONObject();
                ci.put("s", s);
            }
            s.put("m", p.name);
        }
        String target = module(ci, "t");
        if (target == null) {
            target = "mgs";
        }
        Peer to = modules.get(target);
        if (to == null && target.endsWith("@" + host)) {
            to = modules.get(target.substring(0, target.length() - host.length() - 1));
        }
        if (to != null) {
            to.send(msg.toJSONString());
        } else if (ci.containsKey("r")) {
            ci.remove("r");
            Object s = ci.remove("s"), t = ci.remove("t");
            ci.put("t", s);
            if (t != null) {
                ci.put("s", t);
            }
            JSONObject reply = JESocketUtil.JedgeResult(404, "Module " + target + " is not connected");
            reply.put("~c", ci);
            p.send(reply.toJSONString());
        }
    }
}
