/*
 * Client for the "mufis" module, built on `JMgbusClient`, that gives typed calls for device,
 * scene, location and user-binding requests. Every request goes through one `MufisMessageService`,
 * which is bound under the service name "spmp" and sends requests to the "coss" service (and
 * "gaffic" for binding). Callers register handlers through the setters, which store them as fields
 * on that shared message service. When the service reports a device update, it calls back into
 * `queryDeviceList`, which fetches the full list and passes each device's status to the status
 * handler. Control commands run asynchronously on the client's thread pool, and their outcome is
 * only logged.
 */
package com.syvovio.jedge;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.QDataList;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.intf.QIDataList;
import com.syvovio.qlib.util.sync.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class MufisJ extends JMgbusClient {

    public interface OnMgbusConnectedHandler {
        void onMgbusConnected(String host, int port);
        default void onMgbusDisconnected(String host, int port){}

    }

    public interface OnUserBindPrepared {
        void onQrcodeGot(String qrCode);
    }

    public interface OnMgbusNodeNetEventHandler{
        void onMgbusOnline(String mgnet, String module, QIData msg);
        default void onMgbusOffline(String mgnet, String module, QIData msg){}
    }
    public interface OnNewMgbusNodeConnectedInHandler{
        void onMgbusNodeConnectedIn(String module, String mac, String nickName, String sn, String ip, QIData msg);
        default void onMgbusNodeOffline(String mgnet, String module, QIData msg){}
    }

    /**
     * Lock for both `getInstance` overloads, so concurrent first calls create only one instance.
     */
    static final Object glMufisAccCtrl = new Object();
    protected static MufisJ glMufisJ=null;
    protected static final String control_command_json_str = "{}";
    protected static final String moduleName="mufis";
    protected static final String messageServiceName="spmp";
    protected MufisMessageService mMessageService;
    /**
     * Both constructors bind the message service before wiring `deviceUpdatedHandler`, so device
     * updates always come back to this instance's `onDeviceUpdated`.
     */
    protected MufisJ(String subnet, String mgc_name, int threadCount, boolean tryLocal){
        super(subnet, mgc_name, threadCount, tryLocal);
        mMessageService = new MufisMessageService(this);
        bindService(messageServiceName,mMessageService);
        mMessageService.deviceUpdatedHandler = this::onDeviceUpdated;
    }

    public MufisJ(String subnet, String mg_host, int mg_port, String mgc_name, int threadCount, boolean tryLocal, boolean autoFind) {
        super(subnet, mg_host, mg_port, mgc_name, threadCount, tryLocal, autoFind);
        mMessageService = new MufisMessageService(this);
        bindService(messageServiceName,mMessageService);
        mMessageService.deviceUpdatedHandler = this::onDeviceUpdated;

    }

    /**
     * Lazily creates the shared instance on port 8877 with 15 threads. If an instance already
     * exists, `host` is ignored and the existing one is returned, whichever overload created it.
     */
    public static MufisJ getInstance(String host){
        synchronized (glMufisAccCtrl){
            if(glMufisJ==null) {
                glMufisJ = new MufisJ("#0", host, 8877, moduleName, 15, true,false);
            }
            return glMufisJ;
        }
    }

    public static MufisJ getInstance(){
        synchronized (glMufisAccCtrl){
            if(glMufisJ==null) {
                glMufisJ = new MufisJ("#0", moduleName, 15, true);
            }
            return glMufisJ;
        }
    }

    private void onDeviceUpdated() {
        queryDeviceList();
    }

    /**
     * Runs on a pool thread. If no status handler is set, it only logs the raw list. Otherwise it
     * calls the handler once per JSON object in "payload" and skips entries that are not objects.
     * If "payload" is not an array, nothing is reported.
     */
    public void queryDeviceList(){
        postThread(()->{
            QIData devList = mMessageService.postServiceRequest("coss","/system/getDeviceList", new QData());
            if(mMessageService.deviceStatusUpdateHandler==null){
                highLog(devList.toJSONString(true));
                return;
            }
            Object list = devList.get("payload");
            if(list instanceof JSONArray){
                for(int i=0;i< ((JSONArray) list).size();i++){
                    Object val = ((JSONArray) list).get(i);
                    if(val instanceof JSONObject) {
                        String devId = ((JSONObject) val).getString("device_id");
                        String running_state = ((JSONObject) val).getString("running_state");
                        // A device is counted as local unless its entry has an "other_panel" key.
                        // The key's value is not checked.
                        boolean isLocal = !((JSONObject) val).containsKey("other_panel");
                        mMessageService.deviceStatusUpdateHandler.onDeviceStatusUpdated(devId, running_state, isLocal,new QData((JSONObject)val));
                    }
                }
            }
        });
    }

    /**
     * Blocks the caller until the reply arrives. The list starts with the default locations,
     * followed by the user locations. Either part is skipped when it is not a JSON array, so the
     * result can be empty.
     */
    public List<String> getLocationList(){
        QIData rmList = mMessageService.postServiceRequest("coss","/system/getLocationList", new QData());
        QIData re = rmList.getData("payload");
        List<String> rooms = new ArrayList<>();
        Object default_locs = re.get("default_location");
        if(default_locs instanceof JSONArray)
            rooms.addAll(JMgbusUtil.JsonArrayToStringList((JSONArray) default_locs));
        Object user_location = re.get("user_location");
        if(user_location instanceof JSONArray)
            rooms.addAll(JMgbusUtil.JsonArrayToStringList((JSONArray) user_location));
        return rooms;
    }

    /**
     * Returns null rather than an empty list when "payload" is not a JSON array, so callers must
     * check for null. `getDeviceList` follows the same rule.
     */
    public QIDataList getSceneList(){
        QIData devList = mMessageService.postServiceRequest("coss","/system/getSceneList", new QData());
        Object list = devList.get("payload");
        if(list instanceof JSONArray){
            return new QDataList((JSONArray)list);
        }else
            return null;
    }

    public QIData getSceneInfo(String sceneId){
        QIData param = new QData().putString("id",sceneId);
        QIData re = mMessageService.postServiceRequest("coss","/system/getSceneContent", param);
        return re.getData("payload");
    }

    /**
     * Returns true only when the reply passes `isMgbusResultOk`. The by-name variant below works
     * the same way with a "name" field.
     */
    public boolean activateScene(String sceneId){
        QIData param = new QData().putString("id",sceneId);
        QIData re = mMessageService.postServiceRequest("coss","/system/activateScene", param);
        return JMgbusUtil.isMgbusResultOk(re);
    }

    public boolean activateScenebyName(String sceneName){
        QIData param = new QData().putString("name",sceneName);
        QIData re = mMessageService.postServiceRequest("coss","/system/activateScenebyName", param);
        return JMgbusUtil.isMgbusResultOk(re);
    }

    public QIDataList getDeviceList(){
        QIData devList = mMessageService.postServiceRequest("coss","/system/getDeviceList", new QData());
        Object list = devList.get("payload");
        if(list instanceof JSONArray){
            return new QDataList((JSONArray)list);
        }else
            return null;
    }

    public QIData getDeviceInfo(String device_id){
        QIData param = new QData().putString("device_id",device_id);
        QIData re = mMessageService.postServiceRequest("coss","/system/getDeviceInfo", param);
        return re.getData("payload");
    }

    /**
     * Registers two local-event watchers that read "host" and "port" from the event message.
     * Calling this again adds more watchers instead of replacing the handler passed before.
     */
    public void setOnMgbusConnectedIn(OnMgbusConnectedHandler handler){
        watchLocalEvent("OnModuleConnected", (w, keyVal, msg) -> {
            String host = msg.getString("host");
            int port = msg.getInteger("port");
            handler.onMgbusConnected(host, port);
            return true;
        });

        watchLocalEvent("OnModuleDisconnected", (w, keyVal, msg) -> {

            String host = msg.getString("host");
            int port = msg.getInteger("port");
            handler.onMgbusDisconnected(host, port);
            return true;
        });

    }

    /**
     * Registration happens on a pool thread after a 200 ms wait, so this returns at once, and node
     * events that arrive before the watchers exist are not delivered. Both watchers listen to the
     * "mgs" module's online and offline events.
     */
    public void setOnNewMgbusNodeConnected(OnNewMgbusNodeConnectedInHandler handler){
        postThread(()->{
            SystemUtils.tryWait(200);
            mMessageService.watchMgbusEvent("online","mgs",msg->{
                String module = msg.getString("module");
                String mac = msg.getString("mac");
                String nickName = msg.getString("nickname");
                String sn = msg.getString("sn");
                String ip = msg.getString("ip");
                handler.onMgbusNodeConnectedIn(module, mac, nickName, sn,ip,msg);

            });

            mMessageService.watchMgbusEvent("offline","mgs",msg->{
                String module = msg.getString("module");
                String mgnet = msg.getString("mgnet");
                handler.onMgbusNodeOffline(mgnet, module, msg);
            });

        });
    }

    /**
     * Unlike `setOnNewMgbusNodeConnected`, this registers at once on the caller's thread, filtered
     * to the given module name.
     */
    public void setModuleOnlineHandler(String module, OnMgbusNodeNetEventHandler handler){


        mMessageService.watchMgbusEvent("online",module,msg->{
            String name = msg.getString("module");
            String mgnet = msg.getString("mgnet");
            handler.onMgbusOnline(mgnet, name, msg);

        });

        mMessageService.watchMgbusEvent("offline",module,msg->{
            String name = msg.getString("module");
            String mgnet = msg.getString("mgnet");
            handler.onMgbusOffline(mgnet, name, msg);
        });
    }

    public void scanDevice(){
        QIData param = new QData().putString("client_id","panel_app");
        controlDeviceCommand(MufisConsts.MUFIS_DEVICE_CONTROL_COMMAND_scanDevice, param);
    }

    /**
     * Adds "command" to the caller's object, so a reused params object carries the last command.
     * The `finalParams` copy exists because the lambda needs an effectively final reference. The
     * request runs asynchronously, and a null reply is ignored. Success or failure is only logged
     * with the result code and message, so callers never learn the outcome.
     */
    private void controlDeviceCommand(String command, QIData params) {
        if(params==null)
        {
            params = new QData();
        }
        params.putString("command",command);
        QIData finalParams = params;
        postThread(()->{
            QIData back = mMessageService.postServiceRequest("coss", "/device/controlDevice", finalParams);
            if(back!=null){
                if(JMgbusUtil.isMgbusResultOk(back))
                    highLog(String.format("[Result: %d]: %s",JMgbusUtil.MgbusResultCode(back),JMgbusUtil.MgbusResultMsg(back)));
                else
                    errLog(String.format("[Result: %d]: %s",JMgbusUtil.MgbusResultCode(back),JMgbusUtil.MgbusResultMsg(back)));

            }
        });
    }

    public void stopScanDevice(){
        QIData param = new QData().putString("client_id","panel_app");
        controlDeviceCommand(MufisConsts.MUFIS_DEVICE_CONTROL_COMMAND_stopScanDevice, param);

    }

    public void addDevice(){
        addDevice(null);
    }

    /**
     * The no-argument overload passes a null id to this method.
     */
    public void addDevice(String device_mac){
        QIData param = new QData().putString("client_id","panel_app")
                .putString("device_id",device_mac);
        controlDeviceCommand(MufisConsts.MUFIS_DEVICE_CONTROL_COMMAND_addDevice, param);
    }

    /**
     * `isForced` is sent as "is_force" with the deleteDevice command.
     */
    public void removeDevice(String device_mac, boolean isForced){
        QIData param = new QData().putString("client_id","panel_app")
                .putString("device_id",device_mac)
                .putBoolean("is_force", isForced);
        controlDeviceCommand(MufisConsts.MUFIS_DEVICE_CONTROL_COMMAND_deleteDevice, param);
    }

    /**
     * Each setter below replaces any handler set before on the shared message service. Passing
     * null clears it. For the status handler, clearing it makes `queryDeviceList` fall back to
     * logging.
     */
    public void setScanResultHandler(MufisMessageService.OnScanResultEventHandler handler){
        mMessageService.scanResultHandler = handler;
    }
    public void setOnDeviceChangedHandler(MufisMessageService.OnDeviceChangedEventHandler handler){
        mMessageService.deviceChangedHandler = handler;
    }

    public void setDeviceStatusUpdated(MufisMessageService.OnDeviceStatusUpdatedHandler handler){
        mMessageService.deviceStatusUpdateHandler = handler;
    }

    public void setDevicePropertyUpdated(MufisMessageService.OnDevicePropertyUpdatedHandler handler){
        mMessageService.devicePropertyUpdateHandler = handler;
    }

    public void setWeatherMessageHandler(MufisMessageService.OnWeatherMessageHandler handler){
        mMessageService.weatherMessageHandler = handler;
    }

    public void setDeviceBindingHandler(MufisMessageService.OnDeviceBindingEventHandler handler){
        mMessageService.deviceBindingHandler = handler;
    }

    public void setSceneChangedHandler(MufisMessageService.OnSceneChangedHandler handler){
        mMessageService.sceneChangedHandler = handler;
    }

    public void setUserInfoUpdatedHandler(MufisMessageService.OnUserInfoUpdatedHandler handler){
        mMessageService.userInfoUpdatedHandler = handler;
    }

    public void setSensorInfoHandler(MufisMessageService.OnSensorInfoHandler handler){
        mMessageService.sensorInfoHandler = handler;
    }

    public void setUserMessageHandler(MufisMessageService.OnUserMessageHandler handler){
        mMessageService.userMessageHandler = handler;
    }

    public void setChisIdVerifyResultHandler(MufisMessageService.OnChisIdVerifyResult handler){
        mMessageService.chisIdVerifyResultHandler = handler;
    }

    /**
     * Adds "device_id" into the caller's `param` (or into a new `QData` when it is null), then
     * `controlDeviceCommand` also adds "command". `command` is sent as given, for example one of
     * the `MufisConsts` strings.
     */
    public void controlDevice(String devId, String command, QData param){
        if(param==null)
        {
            param = new QData();
        }
        param.putString("device_id",devId);
        controlDeviceCommand(command, param);
    }


    /**
     * Does nothing when `handler` is null. The QR code is read from "payload.img_code" and passed
     * on only when the result is OK. On failure the handler is never called, so callers cannot
     * tell a failure from a pending request.
     */
    public void prepareUserBind( String hostSn, String siteInfo, OnUserBindPrepared handler){
        if(handler!=null)
            postThread(()->{
                QIData param = new QData().putString("sn",hostSn).putString("$site",siteInfo);
                QIData re = mMessageService.postServiceRequest("gaffic", "/device/getQrCode", param);
                if(JMgbusUtil.isMgbusResultOk(re)) {
                    handler.onQrcodeGot(re.getObjSimpleFmtString("payload.img_code"));
                }

            });
    }

    /**
     * Sent with `postServiceMessage` instead of `postServiceRequest`. No reply is read, so whether
     * the unbind succeeded is not reported.
     */
    public void unBindUser(){
        postThread(()->{
            mMessageService.postServiceMessage("gaffic", "/device/unbind", new QData());
        });
    }
}
