/*
 * Defines events and triggers on a client that is never started, and checks how trigEvent reaches
 * watchers added with watchLocalEvent. A watcher with a key hears only that key, and one without a
 * key hears every key. An event defined over a comma list of triggers fires when any of them
 * fires, carrying that trigger's key. Callbacks arrive off the test thread, so results go through
 * a queue polled for up to 3 s.
 */
package com.syvovio.jedge;

import com.syvovio.qlib.QData;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * Local events and triggers on a client that never connects.
 */
public class LocalEventsTest {
    private final JMgbusClient client = new JMgbusClient("", "local", 6, true);
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    private String next() throws InterruptedException {
        return got.poll(3, TimeUnit.SECONDS);
    }

    @Test
    public void eventsReachWatchersByKeyAndByDefaultKey() throws Exception {
        assertTrue(client.DefEvent("door"));
        assertNotNull(client.findEvent("door"));
        assertTrue(client.getEventKeys().contains("door"));
        client.watchLocalEvent("door", "front", (w, key, p) -> got.add("front:" + key + ":" + p.getString("v")));
        client.watchLocalEvent("door", (w, key, p) -> got.add("any:" + key));

        assertTrue(client.trigEvent("door", "back", new QData().putString("v", "1")));
        assertEquals("any:back", next());
        // Only the keyless watcher ran for key "back", and the "front" watcher must stay silent.
        assertNull(got.poll(300, TimeUnit.MILLISECONDS));

        client.trigEvent("door", "front", new QData().putString("v", "2"));
        String a = next(), b = next();
        // Both watchers run for "front" in no fixed order, so the check joins the two results.
        assertTrue(a + b, (a + b).contains("front:front:2") && (a + b).contains("any:front"));
        // Triggering an event that was never defined returns false.
        assertFalse(client.trigEvent("nothing", "k"));
    }

    @Test
    public void eventOverTriggerListFiresFromEachTrigger() throws Exception {
        client.DefTrigger("t1");
        client.DefTrigger("t2");
        assertTrue(client.DefEvent("alarm", "t1,t2"));
        client.watchLocalEvent("alarm", (w, key, p) -> got.add("alarm:" + key));
        client.trigEvent("t1", "x");
        assertEquals("alarm:x", next());
        client.trigEvent("t2");
        // A trigger fired with no key delivers the key "@".
        assertEquals("alarm:@", next());
    }
}
