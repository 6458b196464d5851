// Stand-in for a CMDns responder, which cannot be had here. On this machine only, it keeps the
// services published to it, drops the withdrawn ones and answers queries with the matching ones.
package com.syvovio.jedge.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CMDnsResponder {
    // The port CMDns publishes and queries on.
    public static final int port = 61053;
    private final DatagramSocket socket;
    // "type:key:code" to the service as a query answers it.
    private final Map<String, JSONObject> services = new ConcurrentHashMap<>();

    public CMDnsResponder() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::serve);
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        byte[] buf = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (!socket.isClosed()) {
            try {
                socket.receive(packet);
                JSONObject m = JSON.parseObject(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8));
                JSONObject d = m.getJSONObject("d");
                if (d == null) {
                    continue;
                }
                String type = m.getString("@");
                String key = type + ":" + d.getString("k") + ":";
                switch (m.getString("~")) {
                    case "p":
                        d.put("h", packet.getAddress().getHostAddress());
                        services.put(key + d.getString("#"), d);
                        break;
                    case "w":
                        services.remove(key + d.getString("#"));
                        break;
                    case "q":
                        JSONArray found = new JSONArray();
                        services.forEach((k, s) -> {
                            if (k.startsWith(key)) {
                                found.add(s);
                            }
                        });
                        JSONObject answer = new JSONObject();
                        answer.put("~", "r");
                        answer.put("@", type);
                        answer.put("d", found);
                        byte[] b = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(b, b.length, packet.getSocketAddress()));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }
}
