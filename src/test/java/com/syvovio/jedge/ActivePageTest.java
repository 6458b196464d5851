/*
 * Tests ActivePage against the coss, vui and mgs hosts started through Bus. Registering an open
 * device is checked by watching its properties, status and events reach the record coss stores.
 * Lamp actions are run by nick id or by address, and dynamic parameter lists are fed into vui
 * vocabularies. The tests also track vui and mgs nodes by time to live, follow voice commands
 * across vui going offline and online, and speak, answer and ask. All tests share one static
 * module, the lamp from Bus.lamp(), and a bot service that posts raw control requests. The hosts
 * act asynchronously, so most checks poll with Bus.until or wait on queues instead of asserting at
 * once.
 */
package com.syvovio.jedge;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.jedge.ap.APParamUtil;
import com.syvovio.jedge.ap.ActivePage;
import com.syvovio.jedge.stubs.Hosts;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * The open-device and voice module against coss, vui and mgs.
 */
public class ActivePageTest {
    /**
     * The vui module key: "vui@" plus the host's serial, in the form getVuiModuleKeyList returns.
     */
    private static final String vui = "vui@" + Hosts.host;
    private static ActivePage ap;
    private static ActivePage.APDevice lamp;
    private static JMgbusService bot;
    /**
     * Shared by the action and unwatch callbacks of several tests.
     */
    private static final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    /**
     * Bus.lamp starts the hosts and the lamps module once. The wait for vui lets the voice and
     * vocabulary tests assume a vui module is known.
     */
    @BeforeClass
    public static void up() throws Exception {
        lamp = Bus.lamp();
        ap = ActivePage.getInstance("lamps");
        bot = Bus.client("apbot").findService("@c");
        Bus.until("vui online", () -> ap.getVuiModuleKeyList().contains(vui));
    }

    /**
     * Returns an empty object instead of null for a device coss has not stored yet, so polled
     * conditions can call getters before registration arrives.
     */
    private static JSONObject kept(String id) {
        JSONObject d = Hosts.coss.devices.get(id);
        return d == null ? new JSONObject() : d;
    }

    /**
     * Builds a raw /device/controlDevice request, so the test can send ids, commands and params
     * that the APDevice API would not produce. A non-null paramKey goes into param.key, which the
     * setBrightness action and queryParam read.
     */
    private static QIData control(String module, String device, String command, String paramKey) {
        QIData cmd = new QData().putString("device_id", device).putString("command", command);
        if (paramKey != null) {
            cmd.putJsonObject("param", new JSONObject()).getJsonObject("param").put("key", paramKey);
        }
        return bot.postServiceRequest(module, "/device/controlDevice", cmd);
    }

    @Test
    public void registersOpenDeviceWithCoss() throws Exception {
        ActivePage.APDevice button = ap.registerActivePageOpenDevice("sensor", "button", "Door button");
        // With no id given, the id comes from the module and nick names, the address from the id.
        String id = StringUtils.getMD5("lamps").substring(4, 10) + "_" + StringUtils.getMD5("Door button").substring(4, 12);
        assertEquals(id, button.getNickId());
        assertEquals(id, button.getDeviceAddress());
        // The uuid is built from four hex chars of the module name's MD5, four of the device
        // type's, eight zeros and sixteen of the id's MD5: 4+4+8+16 gives 32 chars.
        String uuid = StringUtils.getMD5("lamps").substring(0, 4) + StringUtils.getMD5("button").substring(0, 4)
                + "00000000" + StringUtils.getMD5(id).substring(0, 16);
        assertEquals(uuid, button.getRegisterParam().getString("device_uuid"));
        // Registration alone has the device reported online, with connect_type set to the module
        // name "lamps".
        Bus.until("initial status", () -> "online".equals(kept(id).getString("online_state")));
        assertEquals("lamps", kept(id).getString("connect_type"));

        button.updateProperty("battery", 80);
        Bus.until("property", () -> kept(id).getIntValue("battery") == 80);
        button.reportDeviceStatus(new QData().putString("running_state", "pressed"));
        Bus.until("status", () -> "pressed".equals(kept(id).getString("running_state")));
        button.registerDeviceEvent("pressed");
        // Events are keyed as "device/<uuid>/<event>", both when registered and when fired.
        Bus.until("event", () -> kept(id).getJSONArray("events").contains("device/" + uuid + "/pressed"));
        button.trigDeviceEvent("pressed");
        Bus.until("event fired", () -> Hosts.coss.triggered.contains("device/" + uuid + "/pressed"));
    }

    @Test
    public void actionsRunByIdOrAddressAndUnknownOnesAreRefused() throws Exception {
        lamp.registerDeviceAction("setBrightness", (QIData p) -> got.add("brightness:" + p.getObjSimpleFmtString("param.key")),
                APParamUtil.createIntParam("level", 0, 100));
        // The int param is stored with its range, so the stored actions show "rangeEnd":100 once
        // coss has the registration.
        Bus.until("action kept", () -> kept("lamp-1").getJSONArray("actions").toString().contains("\"rangeEnd\":100"));
        // The same action runs whether it is addressed by "lamp-addr-1" or "lamp-1". The handler
        // reads the value sent in param.key, here 50, then 60.
        assertEquals(200, control("coss", "lamp-addr-1", "setBrightness", "50").getInteger("code"));
        assertEquals("brightness:50", Bus.next(got));
        assertEquals(200, control("coss", "lamp-1", "setBrightness", "60").getInteger("code"));
        assertEquals("brightness:60", Bus.next(got));

        // Through coss, an action the lamp never registered gets 403. Sent straight to the lamps
        // module, an unknown device gets 401.
        assertEquals(403, control("coss", "lamp-1", "dance", null).getInteger("code"));
        assertEquals(401, control("lamps", "ghost", "turnOn", null).getInteger("code"));

        lamp.registerDynamicParamList("song", "songs", Arrays.asList("a", "b"));
        // Key "paramList" returns only the names of dynamic param lists, so "song" is there and
        // the action "turnOn" is not. A name that is not a list gets 404, and a missing key gets
        // 401.
        List<?> keys = (List<?>) control("coss", "lamp-1", "queryParam", "paramList").get("payload");
        assertTrue(keys.toString(), keys.contains("song") && !keys.contains("turnOn"));
        assertEquals("[\"a\",\"b\"]", control("coss", "lamp-1", "queryParam", "song").get("payload").toString());
        assertEquals(404, control("coss", "lamp-1", "queryParam", "turnOn").getInteger("code"));
        assertEquals(401, control("coss", "lamp-1", "queryParam", null).getInteger("code"));
    }

    @Test
    public void dynamicParamListsBecomeVocabularies() {
        // A mutable list is passed, so the later add shows that updateDynamicParamList reads the
        // same list object again.
        List<String> colors = new ArrayList<>(Arrays.asList("red", "green"));
        lamp.registerDynamicParamList("color", "colors", colors);
        assertEquals("[red, green]", Hosts.vui.vocabs.get("colors").toString());
        colors.add("blue");
        lamp.updateDynamicParamList("color");
        assertEquals("[red, green, blue]", Hosts.vui.vocabs.get("colors").toString());

        // Trace: [red, green, blue] plus pink, minus red and green, gives [blue, pink]. Rebuild to
        // [white], append black, erase white, and [black] is left. An empty target reaches the
        // hub's vui, and an unknown vui key makes clearVocab return false.
        assertTrue(ap.appendVocab("colors", "pink", ""));
        assertTrue(ap.eraseVocab("colors", Arrays.asList("red", "green"), vui));
        assertEquals("[blue, pink]", Hosts.vui.vocabs.get("colors").toString());
        assertTrue(ap.rebuildVocab("colors", Arrays.asList("white"), ""));
        assertTrue(ap.appendVocab("colors", Arrays.asList("black"), vui));
        assertTrue(ap.eraseVocab("colors", "white", vui));
        assertEquals("[black]", Hosts.vui.vocabs.get("colors").toString());
        assertFalse(ap.clearVocab("colors", "vui@elsewhere"));
        assertTrue(ap.clearVocab("colors", ""));
        assertTrue(Hosts.vui.vocabs.get("colors").isEmpty());
    }

    @Test
    public void tracksVuiAndNodesUntilTheirTimeRunsOut() throws Exception {
        Bus.until("vui online", () -> ap.getVuiModuleKeyList().contains(vui));
        Bus.until("mgs node", () -> ap.getMgbusModuleKeyList().contains("mgs@" + Hosts.host));
        assertEquals(Hosts.host, ap.getOnlineMgbusModule("mgs@" + Hosts.host).sn);
        assertEquals(1, ap.getMgbusNodeList().stream().filter(n -> n.module.startsWith("mgs@")).count());
        assertEquals(vui, ap.getVuiNodeList().get(0).module);

        // With ttl lowered to 5, any request to the vui shows that traffic renews the ttl past
        // 100. A ttl of 0 lets the module drop the vui, and an mgs online notice brings it back.
        ActivePage.VuiModule v = ap.getOnlineVuiModule(vui);
        v.ttl = 5;
        ap.clearVocab("none", vui);
        Bus.until("kept by traffic", () -> v.ttl > 100);
        v.ttl = 0;
        Bus.until("dropped", () -> !ap.getVuiModuleKeyList().contains(vui));
        Hosts.mgs.onModuleOnline("vui", "127.0.0.1");
        Bus.until("back online", () -> ap.getVuiModuleKeyList().contains(vui));
    }

    private static final BlockingQueue<String> voice = new LinkedBlockingQueue<>();

    /**
     * Sends the text as if the vui had heard it, and reports whether the registered voice command
     * ran within 500 ms.
     */
    private static boolean heard(String text) throws InterruptedException {
        ap.textCommand(vui, text);
        return voice.poll(500, TimeUnit.MILLISECONDS) != null;
    }

    @Test
    public void voiceCommandsFollowVuiModules() throws Exception {
        Bus.until("vui online", () -> ap.getVuiModuleKeyList().contains(vui));
        Hosts.vui.handleEventUnwatching("voiceCommand", (w, key, p) -> got.add("unwatched:" + w.getKey()));
        ap.registerVoiceCommand("good night", (command, msg) -> voice.add(command));
        // The watch on vui is set up asynchronously, so the command is retried up to 20 times,
        // about 10 s at most.
        for (int i = 0; i < 20 && !heard("good night"); i++) {
        }
        voice.clear();
        // mgs reporting vui offline makes the module drop its voice-command watch, and the vui's
        // unwatch hook reports it with the command text as key.
        Hosts.mgs.onModuleOffline("vui");
        Bus.expect(got, "unwatched:good night");
        // The hook runs before the watcher is taken off the event.
        Thread.sleep(500);
        Hosts.vui.hear("good night");
        // After the watch is removed, speech on the vui must not reach the handler.
        assertNull(voice.poll(1500, TimeUnit.MILLISECONDS));

        Hosts.mgs.onModuleOnline("vui", "127.0.0.1");
        // Once vui is online again the watch is renewed, so heard eventually succeeds. An
        // interrupt counts as not heard.
        Bus.until("watched again", () -> {
            try {
                return heard("good night");
            } catch (InterruptedException e) {
                return false;
            }
        });
    }

    @Test
    public void speaksAnswersAndAsks() throws Exception {
        Hosts.vui.spoken.clear();
        ap.speakText("hello");
        assertEquals("hello", Bus.next(Hosts.vui.spoken));

        // An answer goes to the vui of the asker's net, else to the hub's vui.
        JESocketClient far = new JESocketClient("", "127.0.0.1", Hosts.port, "vui@far", 6, true, false, false, false);
        far.setMessageHandler("/dds/speakText", (uri, m) -> got.add("far:" + m.getString("text")));
        far.start("mgbus", JESocketUtil.JESocketType.typeTcp);
        Bus.active(far);
        QIData asker = new QData();
        // Example: source "kitchen.vui@far" sends the answer to vui@far. The later source "panel"
        // has no net and falls back to the hub's vui.
        JMgbusUtil.SetMgModSource(asker, "kitchen.vui@far");
        ap.answerText(asker, "to far");
        Bus.expect(got, "far:to far");
        far.shutdown();
        JMgbusUtil.SetMgModSource(asker, "panel");
        ap.answerText(asker, "to hub");
        assertEquals("to hub", Bus.next(Hosts.vui.spoken));

        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // askForResult blocks until an answer comes, so it runs on its own thread. The one-second
        // sleep lets it ask before the reply text is sent.
        new Thread(() -> answers.add(ap.askForResult("Which color?"))).start();
        Thread.sleep(1000);
        ap.textCommand(vui, "blue");
        assertEquals("blue", Bus.next(answers));
        // The bare module name reaches the hub's vui too.
        new Thread(() -> answers.add(ap.askForResult("Which size?"))).start();
        Thread.sleep(1000);
        ap.textCommand("big");
        assertEquals("big", Bus.next(answers));
        // No module is named "nobody", so the callback gets the fixed failure text instead of an
        // answer.
        ap.askForResultAndroid("nobody", "Which color?", answers::add);
        assertEquals("咨询失败", Bus.next(answers));
    }
}
