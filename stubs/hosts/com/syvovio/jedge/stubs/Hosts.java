// Starts the stand-in hosts on this machine: the CMDns responder, the mgbus server (port and host id
// are the settings mgbus.port and mgbus.host), its module mgs, and the modules coss, gaffic and vui.
// Each line typed on standard input is heard by vui.
package com.syvovio.jedge.stubs;

import com.syvovio.jedge.JESocketClient;
import com.syvovio.jedge.JMgbusClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Hosts {
    public static final int port = Integer.getInteger("mgbus.port", 8877);
    public static final String host = System.getProperty("mgbus.host", "hub");
    public static MgbusServer server;
    public static Mgs mgs;
    public static Coss coss;
    public static Gaffic gaffic;
    public static Vui vui;

    /**
     * Starts them once in this program, and returns when the modules have logged in.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        new CMDnsResponder();
        server = new MgbusServer(port, host);
        server.start();
        mgs = new Mgs(server);
        coss = new Coss(port);
        gaffic = new Gaffic(port);
        vui = new Vui(port);
        JMgbusClient[] modules = {mgs, coss, gaffic, vui};
        for (JMgbusClient c : modules) {
            c.start();
        }
        for (JMgbusClient c : modules) {
            awaitActive(c);
        }
    }

    public static void awaitActive(JESocketClient c) throws InterruptedException {
        for (int i = 0; i < 300 && !c.isActive(); i++) {
            Thread.sleep(100);
        }
        if (!c.isActive()) {
            throw new IllegalStateException("not logged in");
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.printf("%nStand-in hosts up: mgbus %s on 127.0.0.1:%d, with mgs, coss, gaffic and vui.%n"
                + "Type a line for vui to hear.%n", host, port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            vui.hear(line.trim());
        }
        // With no input left (run in the background), the hosts keep serving.
        synchronized (Hosts.class) {
            Hosts.class.wait();
        }
    }
}
