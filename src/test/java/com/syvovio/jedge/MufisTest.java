/*
 * Drives the MufisJ panel against the coss, gaffic and mgs hosts, after Bus.lamp has registered
 * lamp-1. Setup installs handlers that turn each callback into a string in one queue and records
 * each connection's host:port in another, then starts the panel. The tests cover coss queries and
 * scenes; scanning, adding, removing and controlling devices; user binding through gaffic; /spmp
 * notifications posted by a separate client; and the node and module-online handlers. The queue is
 * shared and filled asynchronously, so most checks use Bus.expect, which drops strings it isn't
 * waiting for.
 */
package com.syvovio.jedge;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.jedge.ap.ActivePage;
import com.syvovio.jedge.stubs.Hosts;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIDataList;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.*;

/**
 * The panel client against coss, gaffic and mgs.
 */
public class MufisTest {
    private static MufisJ panel;
    private static final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    private static final BlockingQueue<String> connected = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void up() throws Exception {
        Bus.lamp();
        panel = MufisJ.getInstance();
        panel.setOnMgbusConnectedIn((host, port) -> connected.add(host + ":" + port));
        // Updates that carry nick_name get a ":listed" suffix, which tells a full listing apart
        // from a plain state change.
        panel.setDeviceStatusUpdated((id, state, local, status) -> got.add(id + ":" + state + (status.containsKey("nick_name") ? ":listed" : "")));
        panel.setOnDeviceChangedHandler(new MufisMessageService.OnDeviceChangedEventHandler() {
            public void onDeviceAdd(String devId, String type, String uuid, String loc, String nickName) {
                got.add("added:" + devId + ":" + nickName);
            }

            public void onDeviceRemoved(String devId) {
                got.add("removed:" + devId);
            }

            public void onDeviceAddFail(String devId, String uuid) {
                got.add("addFailed:" + devId);
            }

            public void onDeviceRemoveFailed(String devId) {
                got.add("removeFailed:" + devId);
            }
        });
        panel.start();
        Bus.active(panel);
    }

    @Test
    public void queriesAnsweredByCoss() throws Exception {
        assertSame(panel, MufisJ.getInstance());
        // getInstance returns the same panel whatever address is passed later.
        assertSame(panel, MufisJ.getInstance("10.0.0.9"));
        QIDataList devices = panel.getDeviceList();
        assertTrue(devices.toString(), devices.toString().contains("\"lamp-1\""));
        assertEquals("Desk lamp", panel.getDeviceInfo("lamp-1").getString("nick_name"));
        assertEquals(Arrays.asList("Living room", "Bedroom", "Kitchen", "Study"), panel.getLocationList());
        assertEquals(2, panel.getSceneList().getItemCount());
        assertEquals("Evening", panel.getSceneInfo("evening").getString("name"));

        Bus.lampLog.clear();
        // "evening" runs the lamp's turnOn and "Leave home", chosen by name, runs turnOff, as
        // lampLog shows. The unknown scene "party" gives false.
        assertTrue(panel.activateScene("evening"));
        assertEquals("turnOn", Bus.next(Bus.lampLog));
        assertTrue(panel.activateScenebyName("Leave home"));
        assertEquals("turnOff", Bus.next(Bus.lampLog));
        assertFalse(panel.activateScene("party"));

        panel.queryDeviceList();
        // The listing comes back through the status callback, and the lamp reads "off" because
        // "Leave home" ran last.
        Bus.expect(got, "lamp-1:off:listed");
    }

    @Test
    public void deviceCommandsGoThroughCoss() throws Exception {
        panel.setScanResultHandler(new MufisMessageService.OnScanResultEventHandler() {
            public void onDeviceScanned(String devId, String type, String uuid) {
                got.add("scanned:" + devId + ":" + type);
            }

            public void onDeviceScanEnd() {
                got.add("scanEnd");
            }
        });
        panel.scanDevice();
        Bus.expect(got, "scanned:lamp-1:lamp", "scanEnd");
        // A second scan stopped early still ends with "scanEnd".
        panel.scanDevice();
        panel.stopScanDevice();
        Bus.expect(got, "scanEnd");

        panel.addDevice("lamp-1");
        // "ghost" is no known device, so its add reports failure while lamp-1's succeeds.
        panel.addDevice("ghost");
        Bus.expect(got, "added:lamp-1:Desk lamp", "addFailed:ghost");

        ActivePage.getInstance("lamps").registerActivePageOpenDevice("fan", "fan", "Fan", "fan-addr", "fan-1");
        Bus.until("coss keeps fan-1", () -> Hosts.coss.devices.containsKey("fan-1"));
        // Removing fan-1 with true reports removal, and removing it again with false reports
        // failure.
        panel.removeDevice("fan-1", true);
        Bus.expect(got, "removed:fan-1");
        panel.removeDevice("fan-1", false);
        Bus.expect(got, "removeFailed:fan-1");

        Bus.lampLog.clear();
        panel.controlDevice("lamp-1", MufisConsts.MUFIS_DEVICE_CONTROL_COMMAND_turnOn, null);
        assertEquals("turnOn", Bus.next(Bus.lampLog));
        Bus.expect(got, "lamp-1:on");
        // Control also accepts the device address, and an empty param object instead of null.
        panel.controlDevice("lamp-addr-1", MufisConsts.MUFIS_DEVICE_CONTROL_COMMAND_turnOff, new QData());
        assertEquals("turnOff", Bus.next(Bus.lampLog));
    }

    @Test
    public void userBindingThroughGaffic() throws Exception {
        panel.prepareUserBind("SN42", "home", code -> got.add("qr:" + code));
        String qr = Bus.next(got);
        // The code handed to the callback starts with "bind:", then the serial "SN42" and the name
        // "home".
        assertTrue(qr, qr.startsWith("qr:bind:SN42:home:"));
        assertTrue(Hosts.gaffic.bindings.containsKey("mufis"));
        panel.unBindUser();
        Bus.until("unbound", () -> !Hosts.gaffic.bindings.containsKey("mufis"));
    }

    /**
     * Wraps parsed JSON, so the notifier can post the exact payload shapes the handlers read.
     */
    private static void send(JMgbusService from, String uri, String json) {
        from.postServiceMessage("mufis", uri, new QData(JSONObject.parseObject(json)));
    }

    @Test
    public void notificationsReachTheirHandlers() throws Exception {
        panel.setWeatherMessageHandler((t, h, p) -> got.add("weather:" + t + ":" + h));
        panel.setSensorInfoHandler((type, dev, data, p) -> got.add("sensor:" + type + ":" + dev + ":" + data));
        panel.setUserMessageHandler((id, type, title, text, time) -> got.add("message:" + id + ":" + type + ":" + title));
        panel.setUserInfoUpdatedHandler(info -> got.add("user:" + info.getString("name")));
        panel.setDevicePropertyUpdated((loc, nick, info) -> got.add("property:" + loc + ":" + nick));
        panel.setDeviceBindingHandler((num, item) -> got.add("binding:" + num + ":" + item));
        panel.setChisIdVerifyResultHandler((access, mac, addr, ok) -> got.add("chis:" + access + ":" + ok));
        panel.setSceneChangedHandler((id, scene) -> got.add("scene:" + id));

        JMgbusService bot = Bus.client("notifier").findService("@c");
        send(bot, "/spmp/PostWeather", "{\"payload\":{\"temperature\":\"21\",\"humidity\":\"40\"}}");
        send(bot, "/spmp/sensorInfo", "{\"content\":{\"device_id\":\"s1\",\"param\":{\"sensor_type\":\"Temperature\",\"sensor_rawdata\":{\"s_data\":\"22.5\"}}}}");
        send(bot, "/spmp/PostMessages", "{\"payload\":[{\"message_title\":\"Hi\",\"message_content\":\"c\",\"time_stamp\":\"100\",\"message_type\":2}]}");
        send(bot, "/spmp/PostUserInfo", "{\"payload\":{\"name\":\"Ann\"}}");
        send(bot, "/spmp/PostDeviceStatus", "{\"content\":{\"device_id\":\"lamp-1\",\"param\":{\"nick_name\":\"Desk\",\"device_location\":\"Study\"}}}");
        send(bot, "/spmp/BindingInfo", "{\"content\":{\"add_info\":{\"bind_num\":2,\"binding_item\":1}}}");
        send(bot, "/spmp/DelDevResult", "{\"payload\":{\"device_id\":\"x9\"}}");
        send(bot, "/spmp/chisIdResult", "{\"access\":\"granted\",\"macAddress\":\"m\",\"addr\":\"a\",\"result\":true}");
        send(bot, "/spmp/PostSceneList", "{}");
        // Examples: time_stamp "100" gives the message id "100@0". DelDevResult for x9 reaches
        // onDeviceRemoved. An empty PostSceneList still reports both scenes, "evening" and "away".
        Bus.expect(got, "weather:21:40", "sensor:Temperature:s1:22.5", "message:100@0:2:Hi", "user:Ann",
                "property:Study:Desk", "binding:2:1", "removed:x9", "chis:granted:true", "scene:evening", "scene:away");

        // The panel made by getInstance() asks coss for the devices again.
        send(bot, "/spmp/updateDeviceList", "{}");
        Bus.expect(got, "lamp-1:off:listed");
    }

    @Test
    public void connectionAndNodeHandlers() throws Exception {
        assertEquals("127.0.0.1:" + Hosts.port, Bus.next(connected));
        panel.setOnNewMgbusNodeConnected((mode, mac, nick, sn, ip, msg) -> got.add("node:" + mode + ":" + sn));
        panel.setModuleOnlineHandler("vui", (mgnet, mode, msg) -> got.add("online:" + mgnet + ":" + mode));
        // Both handlers are set after the panel connected, and the test still expects a node
        // report for mgs and an online report for vui.
        Bus.expect(got, "node:mgs@" + Hosts.host + ":" + Hosts.host, "online:" + Hosts.host + ":vui@" + Hosts.host);
    }
}
