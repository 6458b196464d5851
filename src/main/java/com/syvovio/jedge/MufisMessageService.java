/*
 * Receives incoming messages through methods marked @MgbusApi, pulls known fields out of each
 * QIData payload and forwards them to whichever public handler field the caller has set. Every
 * handler field starts unset, so each method first checks its handler and either drops the message
 * or logs it through module when no handler is assigned. All methods return null, so nothing is
 * sent back as a reply data object. PostSceneList works differently: it fetches the scene list
 * itself from the controlModuleName module inside a task passed to module.postThread.
 */
package com.syvovio.jedge;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.intf.QIDataList;
import com.syvovio.qlib.util.StringUtils;

public class MufisMessageService extends JMgbusService {
    /**
     * Receives scan progress; onDeviceScanEnd has an empty default, so implementers that only want
     * found devices can skip it.
     */
    public interface OnScanResultEventHandler {
        void onDeviceScanned(String devId, String type, String uuid);

        default void onDeviceScanEnd() {
        }
    }

    /**
     * Reports devices added or removed; the two failure callbacks default to doing nothing, so a
     * handler only has to implement the success cases.
     */
    public interface OnDeviceChangedEventHandler {
        void onDeviceAdd(String devId, String type, String uuid, String loc, String nickName);

        void onDeviceRemoved(String devId);

        default void onDeviceAddFail(String devId, String uuid) {
        }

        default void onDeviceRemoveFailed(String devId) {
        }
    }

    public interface OnDeviceBindingEventHandler {
        void onDeviceBinding(int bindNum, int bindingItem);
    }

    public interface OnDeviceUpdatedEventHandler {
        void onDeviceUpdated();
    }

    public interface OnChisIdVerifyResult {
        void onVerifyResult(String access, String macAddress, String addr, boolean result);
    }

    public interface OnDeviceStatusUpdatedHandler {
        void onDeviceStatusUpdated(String devId, String status, boolean local, QIData deviceStatus);
    }

    public interface OnDevicePropertyUpdatedHandler {
        void onDevicePropertyUpdated(String loc, String nickName, QIData deviceInfo);
    }

    public interface OnWeatherMessageHandler {
        void onWeatherUpdated(String temperature, String humidity, QIData payload);
    }

    public interface OnSceneChangedHandler {
        void onSceneChanged(String sceneId, QIData out);
    }

    public interface OnUserInfoUpdatedHandler {
        void onUserInfoUpdated(QIData userInfo);
    }

    public interface OnSensorInfoHandler {
        void onSensorInfo(String sensorType, String deviceId, String sData, QIData sensorInfo);
    }

    public interface OnUserMessageHandler {
        void onUserMessageReceived(String msgId, int msgType, String msgTitle, String msgMessage, String timeStamp);
    }

    /**
     * Handler fields are public and assigned directly by users of this service; each one left null
     * makes the matching message method a no-op or a log line.
     */
    public OnScanResultEventHandler scanResultHandler;
    public OnDeviceChangedEventHandler deviceChangedHandler;
    public OnDeviceBindingEventHandler deviceBindingHandler;
    public OnDeviceUpdatedEventHandler deviceUpdatedHandler;
    public OnDeviceStatusUpdatedHandler deviceStatusUpdateHandler;
    public OnDevicePropertyUpdatedHandler devicePropertyUpdateHandler;
    public OnWeatherMessageHandler weatherMessageHandler;
    public OnSceneChangedHandler sceneChangedHandler;
    public OnUserInfoUpdatedHandler userInfoUpdatedHandler;
    public OnSensorInfoHandler sensorInfoHandler;
    public OnUserMessageHandler userMessageHandler;

    public OnChisIdVerifyResult chisIdVerifyResultHandler;

    /**
     * Target module name passed to postServiceRequest when PostSceneList fetches the scene list.
     */
    public static final String controlModuleName = "coss";
    public static final String networkModuleName = "gaffic";

    public MufisMessageService(JMgbusModual module) {
        super(module);
    }

    @MgbusApi
    public QIData PostWeather(QIData param) {
        // temperature and humidity are taken from payload, and the whole payload is passed along
        // too, so handlers can read any other fields it has.
        QIData payload = param.getData("payload");
        if (payload != null) {
            String temperature = payload.getString("temperature");
            String humidity = payload.getString("humidity");
            if (weatherMessageHandler != null) {
                weatherMessageHandler.onWeatherUpdated(temperature, humidity, payload);
            }
        }
        return null;
    }

    @MgbusApi
    public QIData sensorInfo(QIData param) {
        if (sensorInfoHandler != null) {
            // Walks content, then param, then sensor_rawdata to reach s_data; device_id comes from
            // content, sensor_type from param, and param is the object given to the handler.
            QIData content = param.getData("content");
            QIData paramData = content.getData("param");
            QIData sensorRawData = paramData.getData("sensor_rawdata");
            String s_data = sensorRawData.getString("s_data");

            String device_id = content.getString("device_id");
            String sensor_type = paramData.getString("sensor_type");
            sensorInfoHandler.onSensorInfo(sensor_type, device_id, s_data, paramData);
        }
        return null;
    }

    @MgbusApi
    public QIData PostMessages(QIData param) {
        // With no handler the whole message is only written to the info log.
        if (userMessageHandler == null) {
            module.infoLog(String.format("User message : %s", param.toJSONString()));
        } else {
            QIDataList list = param.getDataList("payload");
            if (list != null) {
                for (int i = 0; i < list.getItemCount(); i++) {
                    QIData msg = list.getItem(i);
                    String title = msg.getString("message_title");
                    String content = msg.getString("message_content");
                    String timeStamp = msg.getString("time_stamp");
                    int type = msg.getInteger("message_type");
                    // Builds an id from the timestamp plus the item's position, so two messages
                    // with time_stamp 100 become 100@0 and 100@1 instead of sharing one id.
                    String id = timeStamp + "@" + i;   // consider the new message might be delivered at same time

                    userMessageHandler.onUserMessageReceived(id, type, title, content, timeStamp);
                }
            }
        }
        return null;
    }

    @MgbusApi
    public QIData PostUserInfo(QIData param) {
        if (userInfoUpdatedHandler != null) {
            QIData userInfo = param.getData("payload");
            userInfoUpdatedHandler.onUserInfoUpdated(userInfo);
        }
        return null;
    }

    @MgbusApi
    public QIData ScanDevResult(QIData param) {
        // Checked before parsing, so without a handler the message is ignored and nothing is
        // logged.
        if (scanResultHandler == null) {
            return null;
        }

        QIData content = param.getData("content");
        if (content != null && !content.isEmpty()) {
            Object scanInfo = content.get("scan_info");

            // scan_info is either the string scanEnd, which ends the scan, or a JSON object
            // describing one found device; any other value is ignored.
            if ("scanEnd".equals(scanInfo)) {
                scanResultHandler.onDeviceScanEnd();

            } else if (scanInfo instanceof JSONObject) {
                // The device_id value is passed as the first handler argument.
                String mac = ((JSONObject) scanInfo).getString("device_id");
                String type = ((JSONObject) scanInfo).getString("device_type");
                String uuid = ((JSONObject) scanInfo).getString("device_uuid");
                scanResultHandler.onDeviceScanned(mac, type, uuid);
            }
        }
        return null;
    }

    @MgbusApi
    public QIData PostDeviceStatus(QIData param) {
        QIData content = param.getData("content");

        if (content != null && !content.isEmpty()) {
            String device_id = content.getString("device_id");
            QIData devParam = content.getData("param");
            // A message missing a usable device id or a non-empty param object is dropped before
            // any handler is considered.
            if (StringUtils.isNotValidStr(device_id) || devParam == null || devParam.isEmpty()) {
                return null;
            }

            // running_state takes precedence: a param carrying both running_state and nick_name
            // only reaches the status handler, never the property handler.
            if (devParam.containsKey("running_state")) {
                String running_state = devParam.getString("running_state");
                // The update counts as local only when panel_sn is absent, so a param with
                // panel_sn set gives isLocal false.
                boolean isLocal = !devParam.containsKey("panel_sn");
                if (deviceStatusUpdateHandler != null) {
                    deviceStatusUpdateHandler.onDeviceStatusUpdated(device_id, running_state, isLocal, devParam);
                }

            } else if (devParam.containsKey("nick_name") || devParam.containsKey("device_location")) {
                String name = devParam.getString("nick_name");
                String loc = devParam.getString("device_location");

                if (devicePropertyUpdateHandler != null) {
                    devicePropertyUpdateHandler.onDevicePropertyUpdated(loc, name, devParam);
                }
            }
        }
        return null;
    }

    @MgbusApi
    public QIData BindingInfo(QIData param) {
        QIData content = param.getData("content");
        if (content == null || content.isEmpty()) {
            return null;
        }

        QIData info = content.getData("add_info");
        if (info == null || info.isEmpty()) {
            return null;
        }

        // Both counts are read from add_info and passed unchanged as bind_num and binding_item.
        int bindNum = info.getInteger("bind_num");
        int binding_item = info.getInteger("binding_item");
        if (deviceBindingHandler != null) {
            deviceBindingHandler.onDeviceBinding(bindNum, binding_item);
        }
        return null;
    }

    @MgbusApi
    public QIData BindResult(QIData param) {
        if (deviceChangedHandler == null) {
            // With no handler the full message is written to the high log in the form
            // toJSONString(true) gives.
            module.highLog(param.toJSONString(true));
            return null;
        }

        QIData content = param.getData("content");
        if (content == null || content.isEmpty()) {
            return null;
        }

        QIData info = content.getData("add_info");
        if (info == null || info.isEmpty()) {
            return null;
        }

        // Successful entries are all reported before any failed ones; empty items in either list
        // are skipped.
        QIDataList success = info.getDataList("success");
        if (success != null) {
            int count = success.getItemCount();
            for (int i = 0; i < count; i++) {
                QIData item = success.getItem(i);
                if (item.isEmpty()) {
                    continue;
                }

                String devId = item.getString("device_id");
                String type = item.getString("device_type");
                String uuid = item.getString("device_uuid");
                String loc = item.getString("device_location");
                String nickName = item.getString("device_name");
                deviceChangedHandler.onDeviceAdd(devId, type, uuid, loc, nickName);
            }
        }

        QIDataList fail = info.getDataList("failed");
        if (fail != null) {
            int count = fail.getItemCount();
            for (int i = 0; i < count; i++) {
                QIData item = fail.getItem(i);
                if (item.isEmpty()) {
                    continue;
                }

                String devId = item.getString("device_id");
                String uuid = item.getString("device_uuid");
                deviceChangedHandler.onDeviceAddFail(devId, uuid);
            }
        }
        return null;
    }

    @MgbusApi
    public QIData DelDevResult(QIData param) {
        if (deviceChangedHandler == null) {
            module.highLog(param.toJSONString(true));
            return null;
        }

        // The device id is read with the path string payload.device_id, not from content like the
        // other result methods.
        String device_id = param.getObjSimpleFmtString("payload.device_id");
        deviceChangedHandler.onDeviceRemoved(device_id);
        return null;
    }

    @MgbusApi
    public QIData DelResult(QIData param) {
        if (deviceChangedHandler == null) {
            module.highLog(param.toJSONString(true));
            return null;
        }

        QIData content = param.getData("content");
        if (content == null || content.isEmpty()) {
            return null;
        }

        QIData info = content.getData("del_result");
        if (info == null || info.isEmpty()) {
            return null;
        }

        // Only string entries of the success array are reported as removed; entries of any other
        // type are skipped silently.
        Object success = info.get("success");
        if (success instanceof JSONArray) {
            int count = ((JSONArray) success).size();
            for (int i = 0; i < count; i++) {
                Object s = ((JSONArray) success).get(i);
                if (s instanceof String) {
                    deviceChangedHandler.onDeviceRemoved((String) s);
                }
            }
        }

        // Failed entries follow the same rule: each string becomes one onDeviceRemoveFailed call.
        Object fail = info.getDataList("failed");
        if (fail != null) {
            int count = ((JSONArray) fail).size();
            for (int i = 0; i < count; i++) {
                Object s = ((JSONArray) fail).get(i);
                if (s instanceof String) {
                    deviceChangedHandler.onDeviceRemoveFailed((String) s);
                }
            }
        }
        return null;
    }

    @MgbusApi
    public QIData updateDeviceList(QIData param) {
        // The message contents are not read; the handler is only told that the device list
        // changed.
        if (deviceUpdatedHandler != null) {
            deviceUpdatedHandler.onDeviceUpdated();
        }
        return null;
    }


    @MgbusApi
    public QIData chisIdResult(QIData param) {
        if (chisIdVerifyResultHandler != null) {
            // result falls back to false when the message does not carry it.
            chisIdVerifyResultHandler.onVerifyResult(param.getString("access"),
                    param.getString("macAddress"),
                    param.getString("addr"),
                    param.getBoolean("result", false));
        }
        return null;
    }

    @MgbusApi
    public QIData PostSceneList(QIData param) {
        // The scene request and every handler call run inside the task given to module.postThread,
        // separate from this method's null return.
        module.postThread(() -> {
            // Asks the control module for the full scene list with an empty parameter object.
            QIData scene = postServiceRequest(controlModuleName, "/system/getSceneList", new QData());

            if (sceneChangedHandler == null) {
                module.highLog(scene.toJSONString(true));
                return;
            }

            // Each JSON object in payload becomes one onSceneChanged call with its id and a QData
            // wrapping the item; non-object entries are skipped.
            Object payload = scene.get("payload");
            if (payload instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) payload).size(); i++) {
                    Object sceneItem = ((JSONArray) payload).get(i);
                    if (sceneItem instanceof JSONObject) {
                        String id = ((JSONObject) sceneItem).getString("id");
                        sceneChangedHandler.onSceneChanged(id, new QData((JSONObject) sceneItem));
                    }
                }
            }
        });
        return null;
    }
}
