/*
 * Starts an ActivePage module named "lamps" with one lamp. The lamp's actions and a voice command
 * all rewrite its running_state property. It then starts the MufisJ panel, prints the devices the
 * panel lists, turns the lamp on through the panel, and sends the text "lamp off" to the first vui
 * module the module knows of. Both clients are polled until active. After each command, main waits
 * up to 10 s on a queue filled by the panel's status callback, so each state change prints before
 * the next step. Both clients are shut down at the end.
 */
package com.syvovio.jedge.example;

import com.syvovio.jedge.JESocketClient;
import com.syvovio.jedge.MufisConsts;
import com.syvovio.jedge.MufisJ;
import com.syvovio.jedge.ap.APParamUtil;
import com.syvovio.jedge.ap.ActivePage;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.intf.QIDataList;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A lamp served by an ActivePage module, listed and switched on by a MufisJ panel through coss, and
 * switched off by voice. Run it while the hosts run: mvn -B -q test-compile exec:java@example
 */
public class LampExample {
    public static void main(String[] args) throws Exception {
        ActivePage lamps = ActivePage.getInstance("lamps", "127.0.0.1");
        lamps.start();
        awaitActive(lamps);

        // The nick id "lamp-1" is what controlDevice addresses below, and "lamp-addr-1" is the
        // device address.
        ActivePage.APDevice lamp = lamps.registerActivePageOpenDevice("light", "lamp", "Desk lamp", "lamp-addr-1", "lamp-1");
        // Sets an initial state so the panel's listing shows "off" before any action has run.
        lamp.updateProperty("running_state", "off");
        lamp.registerDeviceAction("turnOn", (QIData p) -> lamp.updateProperty("running_state", "on"));
        lamp.registerDeviceAction("turnOff", (QIData p) -> lamp.updateProperty("running_state", "off"));
        lamp.registerDeviceAction("setBrightness", (QIData p) -> lamp.updateProperty("brightness", p.getObjSimpleFmtString("param.brightness")),
                APParamUtil.createIntParam("brightness", 0, 100));
        lamps.registerVoiceCommand("lamp off", (command, msg) -> {
            lamp.updateProperty("running_state", "off");
            lamps.answerText(msg, "The lamp is off");
        });

        // The panel's status callback fills this queue, so main can wait for each state change
        // instead of sleeping a fixed time.
        BlockingQueue<String> states = new LinkedBlockingQueue<>();
        MufisJ panel = MufisJ.getInstance();
        panel.setDeviceStatusUpdated((id, state, local, status) -> {
            System.out.printf("%nPanel: %s is now %s%n%n", id, state);
            states.add(state);
        });
        panel.start();
        awaitActive(panel);

        QIDataList devices = panel.getDeviceList();
        for (int i = 0; i < devices.getItemCount(); i++) {
            System.out.printf("%nPanel lists %s (%s): %s%n", devices.getItem(i).getString("device_id"),
                    devices.getItem(i).getString("nick_name"), devices.getItem(i).getString("running_state"));
        }
        // Clearing first keeps a status update that arrived earlier from ending the wait before
        // the turnOn result.
        states.clear();
        panel.controlDevice("lamp-1", MufisConsts.MUFIS_DEVICE_CONTROL_COMMAND_turnOn, null);
        states.poll(10, TimeUnit.SECONDS);

        // As if "lamp off" were said to the hub's vui module.
        while (lamps.getVuiModuleKeyList().isEmpty()) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        states.clear();
        lamps.textCommand(lamps.getVuiModuleKeyList().get(0), "lamp off");
        states.poll(10, TimeUnit.SECONDS);

        panel.shutdown();
        lamps.shutdown();
    }

    /**
     * Polls every 100 ms with no time limit, so it blocks forever if the client never becomes
     * active.
     */
    private static void awaitActive(JESocketClient client) throws InterruptedException {
        while (!client.isActive()) {
            Thread.sleep(100);
        }
    }
}
