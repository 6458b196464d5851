/*
 * Holds one-time setup and polling helpers shared by the test classes. up starts the hosts, and
 * client and active start a client and block until it reports active. lamp builds, on its first
 * call only, the "lamps" module with device lamp-1. Its turnOn and turnOff actions both log to
 * lampLog and set running_state, and the call waits until coss stores the device. next, expect and
 * until bound each wait at about 10 s, so a missing reply fails a test instead of hanging it.
 */
package com.syvovio.jedge;

import com.syvovio.jedge.ap.ActivePage;
import com.syvovio.jedge.stubs.Hosts;
import com.syvovio.qlib.intf.QIData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Test helpers: the stand-in hosts, started once for all tests, started clients, and the module
 * "lamps" with its lamp lamp-1 kept by coss.
 */
public class Bus {
    /**
     * Each lamp action appends its name here, so tests can see that a command reached the lamp.
     * Tests clear it before use.
     */
    public static final BlockingQueue<String> lampLog = new LinkedBlockingQueue<>();
    private static ActivePage.APDevice lamp;

    public static void up() throws Exception {
        Hosts.start();
    }

    public static JMgbusClient client(String name) throws Exception {
        JMgbusClient c = new JMgbusClient("", name, 6, true);
        c.start();
        return active(c);
    }

    public static <T extends JESocketClient> T active(T c) throws InterruptedException {
        Hosts.awaitActive(c);
        return c;
    }

    /**
     * Returns null after 10 s instead of failing, so the caller's assertEquals is what reports the
     * timeout.
     */
    public static <T> T next(BlockingQueue<T> q) throws InterruptedException {
        return q.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Takes from q until each wanted item has come, in any order; fails after 10 s.
     */
    public static void expect(BlockingQueue<String> q, String... wanted) throws InterruptedException {
        Set<String> missing = new HashSet<>(Arrays.asList(wanted));
        long end = System.currentTimeMillis() + 10000;
        while (!missing.isEmpty() && System.currentTimeMillis() < end) {
            // poll gives null on a 200 ms timeout, and removing null changes nothing. Unwanted
            // items are taken and dropped.
            missing.remove(q.poll(200, TimeUnit.MILLISECONDS));
        }
        assertTrue("never came: " + missing, missing.isEmpty());
    }

    public static void until(String what, BooleanSupplier cond) throws InterruptedException {
        // Checks up to 100 times, 100 ms apart, for about 10 s. It then asserts once more, so the
        // message names the condition that never held.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, cond.getAsBoolean());
    }

    /**
     * synchronized with the null check, so every test class in one JVM gets the same lamp,
     * registered once.
     */
    public static synchronized ActivePage.APDevice lamp() throws Exception {
        if (lamp == null) {
            up();
            ActivePage lamps = ActivePage.getInstance("lamps");
            lamps.start();
            active(lamps);
            lamp = lamps.registerActivePageOpenDevice("light", "lamp", "Desk lamp", "lamp-addr-1", "lamp-1");
            lamp.registerDeviceAction("turnOn", (QIData p) -> {
                lampLog.add("turnOn");
                lamp.updateProperty("running_state", "on");
            });
            lamp.registerDeviceAction("turnOff", (QIData p) -> {
                lampLog.add("turnOff");
                lamp.updateProperty("running_state", "off");
            });
            until("coss keeps lamp-1", () -> Hosts.coss.devices.containsKey("lamp-1"));
        }
        return lamp;
    }
}
