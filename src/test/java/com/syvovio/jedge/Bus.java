package com.syvovio.jedge;

import com.syvovio.jedge.stubs.Hosts;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: the stand-in hosts, started once for all tests, and started clients.
 */
class Bus {
    static void up() throws Exception {
        Hosts.start();
    }

    static JMgbusClient client(String name) throws Exception {
        JMgbusClient c = new JMgbusClient("", name, 6, true);
        c.start();
        return active(c);
    }

    static <T extends JESocketClient> T active(T c) throws InterruptedException {
        Hosts.awaitActive(c);
        return c;
    }

    static <T> T next(BlockingQueue<T> q) throws InterruptedException {
        return q.poll(10, TimeUnit.SECONDS);
    }
}
