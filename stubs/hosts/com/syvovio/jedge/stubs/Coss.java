// Stand-in for coss, the hub module that keeps and controls the devices, which cannot be had here.
// It keeps what open-device modules register, answers the panel's queries from it and from
// stubs/data/coss.json (locations and scenes), and hands each device command to the module that
// registered the device.
package com.syvovio.jedge.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.jedge.JMgbusClient;
import com.syvovio.jedge.JMgbusService;
import com.syvovio.jedge.JMgbusUtil;
import com.syvovio.jedge.MgbusApi;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.sync.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Coss extends JMgbusClient {
    // The panel module, MufisJ's name.
    static final String panel = "mufis";
    // Device id to what was registered for it, its actions, events and status.
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    public final List<String> triggered = new CopyOnWriteArrayList<>();
    private final JSONObject data;
    private final DeviceService device;
    private volatile boolean scanning;

    public Coss(int port) throws IOException {
        super("", "127.0.0.1", port, "coss", 8, true, false);
        try (InputStream in = Coss.class.getResourceAsStream("/coss.json")) {
            data = JSON.parseObject(in, JSONObject.class);
        }
        bindService("system", new SystemService());
        device = new DeviceService();
        bindService("device", device);
    }

    private static QIData ok(Object payload) {
        return JMgbusUtil.MgbusResult(200, "ok").put("payload", payload);
    }

    /**
     * A device by its id or by its address.
     */
    private JSONObject find(String device) {
        if (device == null) {
            return null;
        }
        JSONObject d = devices.get(device);
        if (d == null) {
            for (JSONObject x : devices.values()) {
                if (device.equals(x.getString("device_address"))) {
                    return x;
                }
            }
        }
        return d;
    }

    private JSONObject scene(String key, String val) {
        for (Object s : data.getJSONArray("scenes")) {
            if (((JSONObject) s).getString(key).equals(val)) {
                return (JSONObject) s;
            }
        }
        return null;
    }

    private QIData activate(JSONObject scene) {
        if (scene == null) {
            return JMgbusUtil.MgbusResult(404, "Unknown scene");
        }
        JSONArray results = new JSONArray();
        for (Object cmd : scene.getJSONArray("commands")) {
            results.add(control(new QData().copyData((JSONObject) cmd)).asJsonObject());
        }
        return ok(results);
    }

    /**
     * Hands a device command to the module that registered the device, and gives back its answer.
     */
    private QIData control(QIData cmd) {
        JSONObject d = find(cmd.getString("device_id"));
        if (d == null) {
            return JMgbusUtil.MgbusResult(404, "Unknown device " + cmd.getString("device_id"));
        }
        QIData fwd = new QData().copyData(cmd);
        fwd.removeKey("~c");
        fwd.removeKey("uri");
        return device.postServiceRequest(d.getString("connect_type"), "/device/controlDevice", fwd);
    }

    private void tell(String module, String uri, JSONObject content) {
        device.postServiceMessage(module, uri, new QData().putJsonObject("content", content));
    }

    private static JSONObject object(Object... keyVals) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyVals.length; i += 2) {
            o.put((String) keyVals[i], keyVals[i + 1]);
        }
        return o;
    }

    public class SystemService extends JMgbusService {
        public SystemService() {
            super(Coss.this);
        }

        @MgbusApi
        public QIData getDeviceList(QIData msg) {
            return ok(new JSONArray(new ArrayList<>(devices.values())));
        }

        @MgbusApi
        public QIData getDeviceInfo(QIData msg) {
            JSONObject d = find(msg.getString("device_id"));
            return d == null ? JMgbusUtil.MgbusResult(404, "Unknown device") : ok(d);
        }

        @MgbusApi
        public QIData getLocationList(QIData msg) {
            return ok(object("default_location", data.get("default_location"), "user_location", data.get("user_location")));
        }

        @MgbusApi
        public QIData getSceneList(QIData msg) {
            return ok(data.getJSONArray("scenes"));
        }

        @MgbusApi
        public QIData getSceneContent(QIData msg) {
            JSONObject s = scene("id", msg.getString("id"));
            return s == null ? JMgbusUtil.MgbusResult(404, "Unknown scene") : ok(s);
        }

        @MgbusApi
        public QIData activateScene(QIData msg) {
            return activate(scene("id", msg.getString("id")));
        }

        @MgbusApi
        public QIData activateScenebyName(QIData msg) {
            return activate(scene("name", msg.getString("name")));
        }
    }

    public class DeviceService extends JMgbusService {
        public DeviceService() {
            super(Coss.this);
            // The panel's module is read from the call info.
            auto_remove_call_info = false;
        }

        @MgbusApi
        public QIData deviceRegister(QIData msg) {
            JSONObject d = (JSONObject) msg.asJsonObject().clone();
            d.remove("~c");
            d.remove("uri");
            d.put("actions", new JSONArray());
            d.put("events", new JSONArray());
            devices.put(d.getString("device_id"), d);
            tell(panel, "/spmp/updateDeviceList", object("device_id", d.getString("device_id")));
            return null;
        }

        @MgbusApi
        public QIData registerAction(QIData msg) {
            JSONObject d = find(msg.getString("device_id"));
            if (d != null) {
                d.getJSONArray("actions").add(object("action", msg.getString("action"), "params", msg.get("params")));
            }
            return null;
        }

        @MgbusApi
        public QIData registerEvent(QIData msg) {
            JSONObject d = find(msg.getString("device_id"));
            if (d != null) {
                d.getJSONArray("events").add(msg.getString("trigger"));
            }
            return null;
        }

        @MgbusApi
        public QIData response(QIData msg) {
            JSONObject d = find(msg.getString("device_id"));
            JSONObject status = msg.getJsonObject("param");
            if (d != null && status != null && "statusValue".equals(msg.getString("command"))) {
                d.putAll(status);
                tell(panel, "/spmp/PostDeviceStatus", object("device_id", d.getString("device_id"), "param", status));
            }
            return null;
        }

        @MgbusApi
        public QIData triggerEvent(QIData msg) {
            infoLog("Device event " + msg.getString("trigger"));
            triggered.add(msg.getString("trigger"));
            return null;
        }

        @MgbusApi
        public QIData controlDevice(QIData msg) {
            String from = JMgbusUtil.GetMgModSource(msg);
            String id = msg.getString("device_id");
            JSONObject d = find(id);
            switch (String.valueOf(msg.getString("command"))) {
                case "scanDevice":
                    scanning = true;
                    submitThread(() -> scan(from));
                    return JMgbusUtil.MgbusResult(200, "scanning");
                case "stopScanDevice":
                    scanning = false;
                    return JMgbusUtil.MgbusResult(200, "scan stopped");
                case "addDevice":
                    JSONArray added = new JSONArray(), failed = new JSONArray();
                    if (d != null) {
                        added.add(object("device_id", d.getString("device_id"), "device_type", d.getString("device_type"),
                                "device_uuid", d.getString("device_uuid"), "device_location", d.getString("device_location"),
                                "device_name", d.getString("nick_name")));
                    } else {
                        failed.add(object("device_id", id));
                    }
                    tell(from, "/spmp/BindResult", object("add_info", object("success", added, "failed", failed)));
                    return JMgbusUtil.MgbusResult(200, "ok");
                case "deleteDevice":
                    boolean gone = d != null && devices.remove(d.getString("device_id")) != null;
                    JSONArray ids = new JSONArray();
                    ids.add(id);
                    tell(from, "/spmp/DelResult", object("del_result", gone ? object("success", ids, "failed", new JSONArray())
                            : object("success", new JSONArray(), "failed", ids)));
                    return JMgbusUtil.MgbusResult(200, "ok");
                default:
                    return control(msg);
            }
        }

        /**
         * Reports each kept device to the panel that asked, until the scan is stopped, then its end.
         */
        private void scan(String panelModule) {
            for (JSONObject d : devices.values()) {
                if (!scanning) {
                    break;
                }
                tell(panelModule, "/spmp/ScanDevResult", object("scan_info", object("device_id", d.getString("device_id"),
                        "device_type", d.getString("device_type"), "device_uuid", d.getString("device_uuid"))));
                SystemUtils.tryWait(300);
            }
            scanning = false;
            tell(panelModule, "/spmp/ScanDevResult", object("scan_info", "scanEnd"));
        }
    }
}
