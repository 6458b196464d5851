// Starts the stand-in hosts on this machine: the CMDns responder, the mgbus server (port and host id
// are the settings mgbus.port and mgbus.host) and its module mgs.
package com.syvovio.jedge.stubs;

import com.syvovio.jedge.JESocketClient;

public class Hosts {
    public static final int port = Integer.getInteger("mgbus.port", 8877);
    public static final String host = System.getProperty("mgbus.host", "hub");
    public static MgbusServer server;
    public static Mgs mgs;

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
        mgs.start();
        awaitActive(mgs);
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
        System.out.printf("%nStand-in hosts up: mgbus %s on 127.0.0.1:%d%n", host, port);
        synchronized (Hosts.class) {
            Hosts.class.wait();
        }
    }
}
