// Stand-in for gaffic, the hub module that binds users to the hub, which cannot be had here. It
// hands out a binding code made from the hub's sn and site, and forgets the binding on unbind.
package com.syvovio.jedge.stubs;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.jedge.JMgbusClient;
import com.syvovio.jedge.JMgbusService;
import com.syvovio.jedge.JMgbusUtil;
import com.syvovio.jedge.MgbusApi;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Gaffic extends JMgbusClient {
    // The module that asked for a binding, to the code it was given.
    public final Map<String, String> bindings = new ConcurrentHashMap<>();

    public Gaffic(int port) {
        super("", "127.0.0.1", port, "gaffic", 6, true, false);
        bindService("device", new DeviceService());
    }

    public class DeviceService extends JMgbusService {
        public DeviceService() {
            super(Gaffic.this);
            auto_remove_call_info = false;
        }

        @MgbusApi
        public QIData getQrCode(QIData msg) {
            String sn = msg.getString("sn");
            if (StringUtils.isNotValidStr(sn)) {
                return JMgbusUtil.MgbusResult(401, "No sn");
            }
            String code = String.format("bind:%s:%s:%s", sn, msg.getString("$site"), StringUtils.randoNumCode(6));
            bindings.put(JMgbusUtil.GetMgModSource(msg), code);
            JSONObject payload = new JSONObject();
            payload.put("img_code", code);
            return JMgbusUtil.MgbusResult(200, "ok").putJsonObject("payload", payload);
        }

        @MgbusApi
        public QIData unbind(QIData msg) {
            bindings.remove(JMgbusUtil.GetMgModSource(msg));
            return null;
        }
    }
}
