package com.syvovio.jedge.service;

import com.syvovio.jedge.Bus;
import com.syvovio.jedge.JMgbusClient;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;

/**
 * A remote watcher that is not refreshed in time expires, and the unwatching hook runs.
 */
public class WatcherExpiryTest {
    @Test
    public void expiredRemoteWatcherRunsTheUnwatchingHook() throws Exception {
        Bus.up();
        JMgbusClient owner = Bus.client("owner");
        JMgbusClient watcher = Bus.client("watcher");
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        owner.DefEvent("tick");
        owner.handleEventWatching("tick", (w, key, p) -> got.add("came:" + w.getWatcherModule()));
        owner.handleEventUnwatching("tick", (w, key, p) -> got.add("gone:" + w.getWatcherModule()));
        short ttl = JMgEventWatcher.ival_watcher_timeout_ttl_;
        // Seconds the owner waits for a refresh, which the watcher sends only after 120.
        JMgEventWatcher.ival_watcher_timeout_ttl_ = 2;
        try {
            watcher.watchServiceEvent("owner", "tick", "@", msg -> { });
            assertEquals("came:watcher", Bus.next(got));
            assertEquals("gone:watcher", Bus.next(got));
        } finally {
            JMgEventWatcher.ival_watcher_timeout_ttl_ = ttl;
            owner.shutdown();
            watcher.shutdown();
        }
    }
}
