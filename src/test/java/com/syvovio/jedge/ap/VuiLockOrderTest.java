/*
 * Checks the lock order in ActivePage. The test holds voiceCommandHandlers, waits until vuiOnline
 * blocks in rewatchAllCommandEvents, then requires getOnlineVuiModule to return within 2 s. If
 * vuiOnline held mVuiModulesOnline while it was blocked, the reader would stall and the assertion
 * would fail.
 */
package com.syvovio.jedge.ap;

import com.syvovio.jedge.Bus;
import com.syvovio.jedge.JMgbusClient;
import com.syvovio.jedge.stubs.Hosts;
import com.syvovio.qlib.QData;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertFalse;

/**
 * A vui module coming online while voiceCommandHandlers is held (as registerVoiceCommand
 * does before it takes mVuiModulesOnline) must not hold mVuiModulesOnline while it waits.
 */
public class VuiLockOrderTest {
    @Test
    public void vuiOnlineWaitsForTheHandlersWithoutHoldingTheModules() throws Exception {
        Bus.up();
        ActivePage ap = new ActivePage("", "locks", 6, true);
        ap.start();
        Bus.active(ap);
        JMgbusClient vui2 = Bus.client("vui2");
        // Gives the module that vuiOnline is told about a live client with voiceCommand on its @c
        // service.
        vui2.findService("@c").registerFunction("voiceCommand");
        String module = "vui2@" + Hosts.host;
        Thread online = new Thread(() -> ap.mWorkService.vuiOnline(new QData().putString("module", module)));
        Thread reader = new Thread(() -> ap.getOnlineVuiModule(module));
        try {
            synchronized (ap.voiceCommandHandlers) {
                online.start();
                Bus.until("online waits for voiceCommandHandlers", () -> online.getState() == Thread.State.BLOCKED
                        && Arrays.toString(online.getStackTrace()).contains("rewatchAllCommandEvents"));
                reader.start();
                reader.join(2000);
                assertFalse("mVuiModulesOnline is held meanwhile", reader.isAlive());
            }
        } finally {
            // Joined only after the synchronized block is left, since online cannot finish while
            // voiceCommandHandlers is held.
            online.join();
            ap.shutdown();
            vui2.shutdown();
        }
    }
}
