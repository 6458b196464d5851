/*
 * Connects locally defined devices and voice commands to a message bus. Devices are registered
 * with the "coss" control module, and its control requests are routed to per-device action
 * handlers. Speech, dialog text and vocabulary requests go to "vui" voice modules. Bus online and
 * offline events arrive through ActivePageService callbacks and fill two maps of online modules,
 * and a one-second timer ages those entries out unless bus traffic refreshes their ttl. When a VUI
 * module first comes online, every registered voice command is watched on it and every dynamic
 * parameter vocabulary is re-uploaded to it. Where two locks are held together,
 * voiceCommandHandlers is taken before mVuiModulesOnline.
 */
package com.syvovio.jedge.ap;

import com.alibaba.fastjson.JSONArray;
import com.syvovio.jedge.JMgbusClient;
import com.syvovio.jedge.JMgbusModual;
import com.syvovio.jedge.JMgbusService;
import com.syvovio.jedge.JMgbusUtil;
import com.syvovio.jedge.MgbusApi;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.ByteUtil;
import com.syvovio.qlib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves all devices. getInstance hands out a shared instance, and each constructor
 * binds the service and starts the ageing timer.
 */
public class ActivePage extends JMgbusClient {

    /**
     * Destination of every device register, status, event and action message sent from APDevice.
     */
    public final static String controlModuleName = "coss";
    /**
     * Default VUI module, used whenever no module or a blank module is given.
     */
    public final static String voiceIOModuleName = "vui";

    protected final ActivePageService mWorkService = new ActivePageService(this);
    protected final static String apServiceName = "device";
    /**
     * Counted in timer ticks of one second. An entry reset to 120 is removed on the 121st tick
     * without a refresh, because removal happens only once ttl is already 0 before the decrement.
     */
    protected final static int ival_ttl_module = 120;

    /**
     * Guards creation of glApObj, so concurrent getInstance calls build at most one instance.
     */
    static final Object glApAccCtrl = new Object();
    protected static ActivePage glApObj = null;

    /**
     * Keyed by command name. Besides being a concurrent map it is also locked explicitly, so that
     * replacing a handler and watching the command on online modules happen as one step.
     */
    final Map<String, VoiceCommandHandler> voiceCommandHandlers = new ConcurrentHashMap<>();
    final APDeviceContainer deviceContainer = new APDeviceContainer(this);

    public static class APDeviceContainer {
        /**
         * mDevices and mAddrDevices index the same APDevice objects, by device_id and by
         * device_address. Both are guarded by the mDevices lock.
         */
        protected final Map<String, APDevice> mDevices = new HashMap<>();
        protected final Map<String, APDevice> mAddrDevices = new HashMap<>();
        final ActivePage mModule;

        public APDeviceContainer(ActivePage module) {
            mModule = module;
        }

        /**
         * Builds a 16-byte value. Bytes 0-1 come from the first 4 hex digits of the MD5 of the
         * client name, bytes 2-3 from the MD5 of the device type, and bytes 8-15 from the first 16
         * hex digits of the MD5 of device_address. Bytes 4-7 stay zero. device_address must
         * already be set, which appendNewDevice ensures.
         */
        public void generateUuid(APDevice dev) {
            byte[] uuid_base = new byte[16];
            String factory_id = StringUtils.getMD5(mModule.mClientName).substring(0, 4);
            String product_id = StringUtils.getMD5(dev.getDeviceType()).substring(0, 4);
            String macaddr = StringUtils.getMD5(dev.device_address).substring(0, 16);
            byte[] b_factory_id = StringUtils.hexStringToBytes(factory_id);
            ByteUtil.setBytes(uuid_base, 0, b_factory_id);
            byte[] b_product_id = StringUtils.hexStringToBytes(product_id);
            ByteUtil.setBytes(uuid_base, 2, b_product_id);
            byte[] b_macaddr = StringUtils.hexStringToBytes(macaddr);
            ByteUtil.setBytes(uuid_base, 8, b_macaddr);
            String uuid_prefix = StringUtils.bytesToHexString(uuid_base);
            // Any spaces left by the hex conversion are stripped before the value is used in
            // trigger strings.
            dev.device_uuid = uuid_prefix.replaceAll(" ", "");
        }

        /**
         * Fills in id, address and uuid, then indexes the device. A null device is ignored. An id
         * or address already present replaces the earlier device under that key.
         */
        public void appendNewDevice(APDevice dev, String devId, String devAddress) {
            if (dev == null) return;
            synchronized (mDevices) {
                // Fallback id: hex digits 4-9 of the MD5 of the module name, an underscore, then
                // hex digits 4-11 of the MD5 of the nick name. Two devices with the same nick name
                // in one module therefore get the same id.
                dev.device_id = StringUtils.isValidStr(devId) ? devId :
                        String.format("%s_%s", StringUtils.getMD5(mModule.getName()).substring(4, 10),
                        StringUtils.getMD5(dev.nick_name).substring(4, 12));
                // With no address given, the id doubles as the address, so lookup by address still
                // finds the device.
                dev.device_address = StringUtils.isValidStr(devAddress) ? devAddress : dev.device_id;
                generateUuid(dev);

                mDevices.put(dev.device_id, dev);
                mAddrDevices.put(dev.device_address, dev);
            }
        }

        /**
         * Handles a control request from the bus. A blank command gets 401 before any lookup. An
         * unknown device is logged and also gets 401. Otherwise the result is the device's own
         * action result.
         */
        public QIData controlDevice(QIData msg) {
            String device_id = msg.getString("device_id");
            String command = msg.getString("command");
            if (StringUtils.isNotValidStr(command)) {
                return JMgbusUtil.MgbusResult(401, "Command Empty.");
            }
            synchronized (mDevices) {
                // device_id in the request may be either an id or an address. The id index is
                // checked first.
                APDevice dev = mDevices.get(device_id);
                if (dev == null) {
                    dev = mAddrDevices.get(device_id);
                }
                if (dev != null) {
                    // The action handler runs while the mDevices lock and then the device's
                    // mActionHandlers lock are held.
                    return dev.handleCommand(command, msg);
                }
            }
            mModule.warnLog(String.format("Device %s not found.", device_id));
            return JMgbusUtil.MgbusResult(401, String.format("Device %s not found.", device_id));
        }

        /**
         * Re-uploads every dynamic parameter vocabulary of every device to one module. Locks are
         * taken in the order mDevices, then each device's mDynamicParams, then the online VUI map
         * inside rebuildVocab.
         */
        public void rebuildAllParamVocbas(String target) {
            synchronized (mDevices) {
                for (APDevice dev : mDevices.values()) {
                    synchronized (dev.mDynamicParams) {
                        for (String paramKey : dev.mDynamicParams.keySet()) {
                            dev.updateDynamicParamList(paramKey, target);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ties a parameter key to the vocabulary name it is uploaded under and its values. vals is the
     * caller's list itself, so later changes to that list are what a later rebuild uploads.
     */
    public static class DynamicParam {
        public String paramKey;
        public String vocab;
        public List<String> vals;
        public DynamicParam(String paramKey, String vocab, List<String> valList) {
            this.paramKey = paramKey;
            this.vocab = vocab;
            this.vals = valList;
        }
    }

    /**
     * A device as seen by the control module. Identity fields are filled partly here and partly by
     * APDeviceContainer.appendNewDevice. Actions it registers become both control commands and
     * voice commands.
     */
    public static class APDevice {
        String nick_name, device_class, device_type, device_id, device_address;
        String device_manufacture, device_typeName, device_ver;        // 附加属性
        public QIData property;

        protected boolean visualable = true;
        protected String device_uuid;
        protected final ActivePageService mWorkService;
        protected final ActivePage mActivePage;
        /**
         * One handler per action name. Registering the same name again replaces the handler.
         */
        protected final Map<String, OpenDeviceActionReqHandler> mActionHandlers = new HashMap<>();

        /**
         * Keyed by paramKey. Guarded by its own lock when it is written and when it is rebuilt.
         */
        final Map<String, DynamicParam> mDynamicParams = new HashMap<>();

        protected APDevice(ActivePage apModule, ActivePageService bindService, String devClass, String devType, String nickName, String manufacture, String typeName, String ver) {
            mActivePage = apModule;
            mWorkService = bindService;
            device_class = devClass;
            device_type = devType;
            nick_name = nickName;
            device_manufacture = manufacture;
            device_typeName = typeName;
            device_ver = ver;
            // These two keys are the ones the registering code reports right after the device
            // registers.
            property = new QData().putString("online_state", "online").putString("running_state", "on");
            // For "paramList" the built-in query returns the dynamic parameter keys. Any other key
            // returns that dynamic parameter's value list, or code 404 if it is unknown. A missing
            // key gets 401.
            registerDeviceAction("queryParam", (param) -> {
                String paramKey = param.getObjSimpleFmtString("param.key");
                if (StringUtils.isValidStr(paramKey)) {
                    QIData re = JMgbusUtil.MgbusResult(200, "ok");
                    List<String> values;
                    // Example: key "paramList" yields the names of all dynamic params, while a
                    // registered key such as "room" yields that param's value list.
                    if ("paramList".equals(paramKey)) {
                        values = new ArrayList<>(mDynamicParams.keySet());
                    } else {
                        DynamicParam dynParam = mDynamicParams.get(paramKey);
                        if (dynParam == null) {
                            re.putInteger("code", 404);
                            re.putString("msg", "Unknown param " + paramKey);
                            return re;
                        }
                        values = dynParam.vals;
                    }
                    re.put("payload", values);
                    return re;
                }
                return JMgbusUtil.MgbusResult(401, "Unknown param key");
            }, new QIData[]{new QData().putString("key", "paramKey").putString("type", "string").
                    putBoolean("visualAble", false)});
        }

        public void setDeviceVisual(boolean visualable) {
            this.visualable = visualable;
        }

        public boolean isVisualable() {
            return visualable;
        }

        public String getDeviceClass() {
            return device_class;
        }

        public String getDeviceType() {
            return device_type;
        }

        public String getNickName() {
            return nick_name;
        }

        public String getNickId() {
            return device_id;
        }

        public String getDeviceAddress() {
            return device_address;
        }

        public void setDeviceNickName(String nickName) {
            this.nick_name = nickName;
        }

        /**
         * Sends current property values for the given keys only.
         */
        public void reportDeviceStatus(String ... propKeys) {
            reportDeviceStatus(null, propKeys);
        }

        /**
         * Keys already in exParam are sent with the caller's values. The others are copied from
         * property. Example: updateProperty("level", 3) sends {"level":3} under command
         * "statusValue" for this device_id.
         */
        public void reportDeviceStatus(QIData exParam, String ... propKeys) {
            if (exParam == null) {
                exParam = new QData();
            }
            for (String k : propKeys) {
                if (!exParam.containsKey(k)) {
                    exParam.copyFrom(property, new String[]{k});
                }
            }
            QIData param = new QData().putString("command", "statusValue").putString("device_id",
                    device_id).putData("param", exParam);
            mWorkService.postServiceMessage(controlModuleName, "/device/response", param);
        }

        /**
         * The trigger string "device/<uuid>/<eventName>" must match the one built in
         * registerDeviceEvent for the control module to link them.
         */
        public void trigDeviceEvent(String eventName) {
            String trigger = String.format("device/%s/%s", device_uuid, eventName);
            QIData trMsg = new QData().putString("trigger", trigger).putString("device_id", device_id);
            mWorkService.postServiceMessage(controlModuleName, "/device/triggerEvent", trMsg);
        }

        /**
         * param must be non-null; it is turned into a JSON object inside the message.
         */
        public void trigDeviceEvent(String eventName, QIData param) {
            String trigger = String.format("device/%s/%s", device_uuid, eventName);
            QIData trMsg = new QData().putString("trigger", trigger).putString("device_id", device_id).
                    put("param", param.asJsonObject());
            mWorkService.postServiceMessage(controlModuleName, "/device/triggerEvent", trMsg);
        }

        /**
         * Announces an event name for this device so later trigDeviceEvent calls with the same
         * name refer to it.
         */
        public void registerDeviceEvent(String eventName) {
            String triggerKey = String.format("device/%s/%s", device_uuid, eventName);
            QIData param = new QData().putString("trigger", triggerKey).putString("device_id",
                    device_id);
            mWorkService.postServiceMessage(controlModuleName, "/device/registerEvent", param);
        }

        /**
         * Adapts a handler that returns nothing. The wrapped handler answers every call with code
         * 200 "ok" after running it.
         */
        public void registerDeviceAction(String actionName, OpenDeviceActionHandler handler,
                                         QIData ... paramDef) {
            if (handler == null) {
                return;
            }
            OpenDeviceActionReqHandler realHandler = (param) -> {
                handler.onOpenDeviceAction(param);
                return JMgbusUtil.MgbusResult(200, "ok");
            };
            registerDeviceAction(actionName, realHandler, paramDef);
        }

        /**
         * Three effects: the handler is stored for handleCommand, the action and any parameter
         * definitions are sent to the control module, and a voice command of the same name is
         * registered. A null handler does none of them.
         */
        public void registerDeviceAction(String actionName, OpenDeviceActionReqHandler handler,
                                         QIData ... paramDef) {
            if (handler == null) {
                return;
            }
            synchronized (mActionHandlers) {
                mActionHandlers.put(actionName, handler);
            }
            QIData param = new QData().putString("action", actionName);
            // Each parameter definition becomes one JSON object in the "params" array. With no
            // definitions the key is left out.
            if (paramDef != null && paramDef.length > 0) {
                JSONArray params = new JSONArray();
                for (QIData p : paramDef) {
                    params.add(p.asJsonObject());
                }
                param.put("params", params);
            }
            param.putString("action", actionName);
            param.putString("device_id", device_id);
            mWorkService.postServiceMessage(controlModuleName, "/device/registerAction", param);
            // The voice command shares ActivePage's map, so an action name used by two devices
            // ends with the later device's handler. The voice path ignores the handler's return
            // value.
            mActivePage.registerVoiceCommand(actionName, (command, msg) -> handler.onOpenDeviceAction(msg));
        }

        /**
         * Starts from a copy of property, so the online and running states and any custom
         * properties are sent along with the identity fields.
         */
        public QIData getRegisterParam() {
            return new QData().copyData(property).putString("connect_type",
                    mActivePage.getName()).putString("device_class", device_class).
                    putString("device_id", device_id).putString("nick_name", nick_name).
                    putString("device_type", device_type).putString("device_uuid", device_uuid).
                    putString("factory_name", device_manufacture).putString("device_type_name",
                            device_typeName).putString("soft_ver", device_ver).
                    putString("device_address", device_address);
        }

        /**
         * Stores the value, then reports just that key to the control module.
         */
        public void updateProperty(String key, Object val) {
            property.put(key, val);
            reportDeviceStatus(key);
        }

        /**
         * Looks up the action by command name. A name with no handler gets 403.
         */
        public QIData handleCommand(String command, QIData msg) {
            synchronized (mActionHandlers) {
                OpenDeviceActionReqHandler handler = mActionHandlers.get(command);
                if (handler != null) {
                    return handler.onOpenDeviceAction(msg);
                }
            }
            return JMgbusUtil.MgbusResult(403, "Command not found.");
        }

        /**
         * Stores the param first, so it is kept even when nothing is uploaded. valList must be
         * non-null, since isEmpty is called on it.
         */
        public void registerDynamicParamList(String paramKey, String vocab, List<String> valList) {
            synchronized (mDynamicParams) {
                mDynamicParams.put(paramKey, new DynamicParam(paramKey, vocab, valList));
            }
            // An empty list is stored but not uploaded. It will still be sent by a later rebuild
            // for a module coming online.
            if (valList.isEmpty()) return;
            // Rebuilds on each VUI module online at this moment. Modules coming online later get
            // it through rebuildAllParamVocbas.
            List<String> mods = mActivePage.getVuiModuleKeyList();
            for (String module : mods) {
               mActivePage.rebuildVocab(vocab, valList, module);
            }
        }

        /**
         * Re-uploads one stored param to every online VUI module. An unknown key does nothing. A
         * failed module is only logged and the loop goes on.
         */
        public void updateDynamicParamList(String paramKey) {
            synchronized (mDynamicParams) {
                DynamicParam param = mDynamicParams.get(paramKey);
                if (param != null) {
                    List<String> mods = mActivePage.getVuiModuleKeyList();
                    for (String module : mods) {
                        if (!mActivePage.rebuildVocab(param.vocab, param.vals, module)) {
                            mActivePage.warnLog(String.format("Fail to update vocab %s on %s", param.vocab, module));
                        }
                    }
                }
            }
        }

        /**
         * Same as above for a single target module, as used when one VUI module comes online.
         */
        public void updateDynamicParamList(String paramKey, String target) {
            synchronized (mDynamicParams) {
                DynamicParam param = mDynamicParams.get(paramKey);
                if (param != null) {
                    if (!mActivePage.rebuildVocab(param.vocab, param.vals, target)) {
                        mActivePage.warnLog(String.format("Fail to update vocab %s on %s", param.vocab, target));
                    }
                }
            }
        }
    }

    /**
     * An online bus node as reported by its online event. ttl is refreshed by repeat events and by
     * any bus message from it, and lowered by the timer.
     */
    public static class MgbusNode {
        public String module, nickName, ip, sn;
        public int ttl;

        public MgbusNode(String target, String nickName, String ip, String sn, int ttl) {
            this.module = target;
            this.nickName = nickName;
            this.ip = ip;
            this.sn = sn;
            this.ttl = ttl;
        }
    }

    /**
     * An online VUI module; only the name and ttl are tracked.
     */
    public static class VuiModule {
        public String module;
        public int ttl;
        public VuiModule(String target, int ttl) {
            this.module = target;
            this.ttl = ttl;
        }
    }

    public interface OpenDeviceParamQueryHandler {
        public List<String> onQueryOpenDeviceParam(String paramKey);
    }

    public interface OpenDeviceActionHandler {
        public void onOpenDeviceAction(QIData param);
    }

    public interface OpenDeviceActionReqHandler {
        public QIData onOpenDeviceAction(QIData param);
    }

    /**
     * Both maps are keyed by the module string from online events and are guarded by their own
     * locks. They are read by the timer thread as well as by bus callbacks.
     */
    final Map<String, MgbusNode> mMgbusNodesOnline = new HashMap<>();
    final Map<String, VuiModule> mVuiModulesOnline = new HashMap<>();
    private Timer mTimer;
    @Override
    public void shutdown() {
        clearVoiceEventWatchers();
        clearMgbusOnlineModules();
        mTimer.cancel();
        mTimer = null;
        super.shutdown();
    }

    private void clearMgbusOnlineModules() {
        synchronized (mMgbusNodesOnline) {
            mMgbusNodesOnline.clear();
        }
        synchronized (mVuiModulesOnline) {
            mVuiModulesOnline.clear();
        }
    }

    /**
     * Each getter returns a copy made under the lock, so callers can iterate without locking. The
     * node objects inside are still the live ones.
     */
    public List<String> getMgbusModuleKeyList() {
        List<String> list;
        synchronized (mMgbusNodesOnline) {
            list = new ArrayList<>(mMgbusNodesOnline.keySet());
        }
        return list;
    }

    public List<MgbusNode> getMgbusNodeList() {
        List<MgbusNode> list;
        synchronized (mMgbusNodesOnline) {
            list = new ArrayList<>(mMgbusNodesOnline.values());
        }
        return list;
    }

    public List<String> getVuiModuleKeyList() {
        List<String> list;
        synchronized (mVuiModulesOnline) {
            list = new ArrayList<>(mVuiModulesOnline.keySet());
        }
        return list;
    }

    public List<VuiModule> getVuiNodeList() {
        List<VuiModule> list;
        synchronized (mVuiModulesOnline) {
            list = new ArrayList<>(mVuiModulesOnline.values());
        }
        return list;
    }

    /**
     * Stops the VUI online and offline bus watchers, then clears each command's watcher on each
     * online VUI module and empties the command map. Lock order is voiceCommandHandlers, then
     * mVuiModulesOnline.
     */
    private void clearVoiceEventWatchers() {
        mWorkService.clearMgbusEventWatcher("online", "vuiOnline", "vui");
        mWorkService.clearMgbusEventWatcher("offline", "vuiOffline", "vui");
        synchronized (voiceCommandHandlers) {
            for (Map.Entry<String, VoiceCommandHandler> entry : voiceCommandHandlers.entrySet()) {
                synchronized (mVuiModulesOnline) {
                    for (String module : mVuiModulesOnline.keySet()) {
                        mWorkService.clearEventWatcher(module, "voiceCommand", "apCb", entry.getKey());
                    }
                }
            }
            voiceCommandHandlers.clear();
        }
    }

    /**
     * Drops the node whose name is in the message. An unknown name changes nothing.
     */
    private void onMgbusNodeOffline(QIData msg) {
        String target = msg.getString("module");
        infoLog(String.format("Mgbus node [%s] offline", target));
        synchronized (mMgbusNodesOnline) {
            mMgbusNodesOnline.remove(target);
        }
    }

    /**
     * A known node only gets its ttl reset. Nickname, ip and sn are kept from its first online
     * event.
     */
    private void onMgbusNodeOnline(QIData msg) {
        String target = msg.getString("module");
        exMarkLog(String.format("Mgbus node [%s] online", target));
        synchronized (mMgbusNodesOnline) {
            MgbusNode mgsModule = mMgbusNodesOnline.get(target);
            if (mgsModule != null) {
                mgsModule.ttl = ival_ttl_module;
            } else {
                String nickName = msg.getString("nickname");
                String ip = msg.getString("ip");
                String sn = msg.getString("sn");
                mMgbusNodesOnline.put(target, new MgbusNode(target, nickName, ip, sn, ival_ttl_module));
            }
        }
    }

    private void onVuiOffline(QIData msg) {
        String target = msg.getString("module");
        if (StringUtils.isNotValidStr(target)) return;

        infoLog(String.format("VUI module [%s] offline", target));
        synchronized (mVuiModulesOnline) {
            mVuiModulesOnline.remove(target);
        }
        // The module's voice command watchers are cleared after its entry, outside the
        // mVuiModulesOnline lock, which is taken after voiceCommandHandlers.
        removeAllCommandEvents(target);
    }

    /**
     * Modules that are blank or that do not report a "voiceCommand" function are ignored, so they
     * never enter the VUI map.
     */
    private void onVuiOnline(QIData msg) {
        String target = msg.getString("module");
        if (StringUtils.isNotValidStr(target) || !mWorkService.checkModuleFunction(target, "voiceCommand")) return;

        exMarkLog(String.format("VUI module [%s] online", target));
        synchronized (mVuiModulesOnline) {
            VuiModule vuiModule = mVuiModulesOnline.get(target);
            // A repeated online only refreshes the ttl. The first one, including after a timer
            // expiry, re-watches every voice command on the module and re-uploads every dynamic
            // parameter vocabulary to it, once the mVuiModulesOnline lock is released.
            if (vuiModule != null) {
                vuiModule.ttl = ival_ttl_module;
                return;
            }
            mVuiModulesOnline.put(target, new VuiModule(target, ival_ttl_module));
        }
        rewatchAllCommandEvents(target);
        deviceContainer.rebuildAllParamVocbas(target);
    }

    @Override
    public void onMgbusDisconnected(String host, int port) {
        super.onMgbusDisconnected(host, port);
        clearVoiceEventWatchers();
        clearMgbusOnlineModules();
    }

    @Override
    public void onMgbusConnected(String host, int port) {
        super.onMgbusConnected(host, port);
        // Any message from a known module counts as a sign of life and resets its ttl. The sender
        // is first qualified with the local host so that it matches map keys.
        setMgbusMessageWatcher((module, uri, msg) -> {
            module = onlineKey(module);
            synchronized (mVuiModulesOnline) {
                VuiModule vui = mVuiModulesOnline.get(module);
                if (vui != null) {
                    vui.ttl = ival_ttl_module;
                }
            }
            synchronized (mMgbusNodesOnline) {
                MgbusNode mgs = mMgbusNodesOnline.get(module);
                if (mgs != null) {
                    mgs.ttl = ival_ttl_module;
                }
            }
        });
        // Online and offline events of "vui" and "mgs" are routed to the service methods of the
        // same callback names.
        mWorkService.watchMgbusEvent("online", "vui", "vuiOnline");
        mWorkService.watchMgbusEvent("offline", "vui", "vuiOffline");
        mWorkService.watchMgbusEvent("online", "mgs", "nodeOnline");
        mWorkService.watchMgbusEvent("offline", "mgs", "nodeOffline");
    }

    /**
     * Connects to the given host and port. The true passed as the last argument is the same in
     * both constructors.
     */
    public ActivePage(String subnet, String mg_host, int mg_port, String mgc_name, int threadCount, boolean tryLocal, boolean autoFind) {
        super(subnet, mg_host, mg_port, mgc_name, threadCount, tryLocal, autoFind, true);
        initActivePage();
    }

    /**
     * Variant that takes no host and port. Both constructors finish with initActivePage.
     */
    protected ActivePage(String subnet, String mgc_name, int threadCount, boolean tryLocal) {
        super(subnet, mgc_name, threadCount, tryLocal, true);
        initActivePage();
    }

    /**
     * Field initializers have run by now, so mWorkService and deviceContainer exist when the
     * service is bound and the timer starts.
     */
    private void initActivePage() {
        bindService(apServiceName, mWorkService);
        mTimer = new Timer();
        // Ticks once per second after a one-second delay, on the Timer's own thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // After quitting, the timer still fires but changes nothing.
                if (mQuit) return;
                List<String> keys = new ArrayList<>();
                synchronized (mVuiModulesOnline) {
                    for (VuiModule m : mVuiModulesOnline.values()) {
                        // Post-decrement compares the old value. An entry at 0 is removed and one
                        // at 1 drops to 0. An entry set to 120 survives 120 ticks and goes on the
                        // next.
                        if (m.ttl-- < 1) {
                            keys.add(m.module);
                        }
                    }
                    // Expired names are collected first and removed after the loop, because
                    // removing from a HashMap while iterating its values would throw
                    // ConcurrentModificationException.
                    for (String m : keys) {
                        mVuiModulesOnline.remove(m);
                    }
                }
                keys.clear();
                synchronized (mMgbusNodesOnline) {
                    for (MgbusNode m : mMgbusNodesOnline.values()) {
                        if (m.ttl-- < 1) {
                            keys.add(m.module);
                        }
                    }
                    for (String m : keys) {
                        mMgbusNodesOnline.remove(m);
                    }
                }
            }
        }, 1000, 1000);
    }

    /**
     * Keys in the online maps carry "@host", so a bare module name is qualified with localHost.
     */
    private String onlineKey(String module) {
        return module == null || module.contains("@") ? module : module + "@" + localHost;
    }

    /**
     * Exact key lookup; the caller must pass the qualified key, as textCommand does through
     * onlineKey.
     */
    public VuiModule getOnlineVuiModule(String mod) {
        VuiModule module;
        synchronized (mVuiModulesOnline) {
            module = mVuiModulesOnline.get(mod);
        }
        return module;
    }

    public MgbusNode getOnlineMgbusModule(String mod) {
        MgbusNode node;
        synchronized (mMgbusNodesOnline) {
            node = mMgbusNodesOnline.get(mod);
        }
        return node;
    }

    /**
     * Defaults: a fixed developer label as manufacturer, the nick name as type name, version
     * "1.0", and a generated id and address.
     */
    public APDevice registerActivePageOpenDevice(String devClass, String devType, String nickName) {
        return registerActivePageOpenDevice(devClass, devType, nickName, "APJava开发者", nickName, "1.0", null, null);
    }

    public APDevice registerActivePageOpenDevice(String devClass, String devType, String nickName, String manufacture, String typeName, String softVer) {
        return registerActivePageOpenDevice(devClass, devType, nickName, manufacture, typeName, softVer, null, null);
    }

    /**
     * Default manufacturer, type name and version, with a caller-chosen address and id. Null or
     * blank values fall back to generated ones.
     */
    public APDevice registerActivePageOpenDevice(String devClass, String devType, String nickName, String deviceAddress, String deviceId) {
        return registerActivePageOpenDevice(devClass, devType, nickName, "APJava开发者", nickName, "1.0", deviceAddress, deviceId);
    }

    /**
     * Order matters. appendNewDevice assigns the final id, address and uuid, then the register
     * message carries them, then the two initial property states are reported.
     */
    public APDevice registerActivePageOpenDevice(String devClass, String devType, String nickName, String manufacture, String typeName, String softVer, String deviceAddress, String deviceId) {
        APDevice dev = new APDevice(this, mWorkService, devClass, devType, nickName, manufacture, typeName, softVer);
        // These assignments are overwritten inside appendNewDevice, which decides between the
        // given values and the generated ones.
        dev.device_address = deviceAddress;
        dev.device_id = deviceId;
        deviceContainer.appendNewDevice(dev, deviceId, deviceAddress);
        mWorkService.postServiceMessage(controlModuleName, "/device/deviceRegister", dev.getRegisterParam());
        dev.reportDeviceStatus("online_state", "running_state");
        return dev;
    }

    public void answerText(QIData p, String text) {
        // speak on the vui module of the sender's network, or the default one
        String module = JMgbusUtil.GetMgModSource(p);
        // Example: a sender whose module name contains "vui" but does not start with it is
        // redirected to "vui@" plus the text after '@'. A sender starting with "vui" is used
        // unchanged. Any other or missing sender uses the bare "vui".
        if (!StringUtils.isNotValidStr(module) && module.contains(voiceIOModuleName)) {
            if (!module.startsWith(voiceIOModuleName)) {
                String net = StringUtils.getSubStrAfter(module, '@', 1);
                module = voiceIOModuleName + "@" + net;
            }
        } else {
            module = voiceIOModuleName;
        }
        speakText(module, text);
    }

    /**
     * Replaces any earlier handler for the command. Only a new command is watched right away, and
     * only while the client is active. Otherwise onVuiOnline watches it when a module comes
     * online.
     */
    public void registerVoiceCommand(String command, VoiceCommandHandler handler) {
        synchronized (voiceCommandHandlers) {
            VoiceCommandHandler old = voiceCommandHandlers.remove(command);
            voiceCommandHandlers.put(command, handler);
            if ((old == null) && isActive()) {
                synchronized (mVuiModulesOnline) {
                    for (String module : mVuiModulesOnline.keySet()) {
                        mWorkService.watchServiceEvent(module, "voiceCommand", "apCb", command);
                    }
                }
            }
        }
    }

    /**
     * Watches every registered command on one module, or on the default "vui" when the name is
     * blank.
     */
    public void rewatchAllCommandEvents(String module) {
        if (StringUtils.isNotValidStr(module)) {
            module = voiceIOModuleName;
        }
        synchronized (voiceCommandHandlers) {
            for (Map.Entry<String, VoiceCommandHandler> entry : voiceCommandHandlers.entrySet()) {
                mWorkService.watchServiceEvent(module, "voiceCommand", "apCb", entry.getKey());
            }
        }
    }

    /**
     * Counterpart of rewatchAllCommandEvents, clearing the same watchers with the same default
     * module.
     */
    public void removeAllCommandEvents(String module) {
        if (StringUtils.isNotValidStr(module)) {
            module = voiceIOModuleName;
        }
        synchronized (voiceCommandHandlers) {
            for (Map.Entry<String, VoiceCommandHandler> entry : voiceCommandHandlers.entrySet()) {
                mWorkService.clearEventWatcher(module, "voiceCommand", "apCb", entry.getKey());
            }
        }
    }

    /**
     * The command name is read from "~e.k" of the event. An unknown name is ignored. The handler
     * runs while voiceCommandHandlers is locked, so registrations from other threads wait for it.
     */
    private void onVuiVoiceCommand(QIData msg) {
        String command = msg.getObjSimpleFmtString("~e.k");
        synchronized (voiceCommandHandlers) {
            VoiceCommandHandler handler = voiceCommandHandlers.get(command);
            if (handler != null) {
                handler.onVoiceCommand(command, msg);
            }
        }
    }

    public String askForResult(String askText) {
        return askForResult(voiceIOModuleName, askText);
    }

    /**
     * Blocks on the request and returns the answer's "msg", or an empty string when the result is
     * not ok. askText must be non-null.
     */
    public String askForResult(String module, String askText) {
        // The "~to" value grows 500 per character on top of 15000. For example, a 10-character
        // question gives 20000.
        int to = askText.length() * 500 + 15000;
        QIData d = new QData().putInteger("~to", to).putString("text", askText);
        QIData result = mWorkService.postServiceRequest(module, "/dds/askForResult", d);
        if (JMgbusUtil.isMgbusResultOk(result)) {
            return result.getString("msg");
        }
        return "";
    }

    /**
     * Non-blocking form. The same request runs on a posted thread, and the handler receives the
     * answer or a fixed failure text. A null handler means nothing is sent.
     */
    public void askForResultAndroid(String module, String askText, AskResultHandler handler) {
        if (handler == null) return;
        postThread(() -> {
            int to = askText.length() * 500 + 15000;
            QIData d = new QData().putInteger("~to", to).putString("text", askText);
            QIData result = mWorkService.postServiceRequest(module, "/dds/askForResult", d);
            String textBack;
            if (JMgbusUtil.isMgbusResultOk(result)) {
                textBack = result.getString("msg");
            } else {
                textBack = "咨询失败";
            }
            handler.onAskResult(textBack);
        });
    }

    public void askForResultAndroid(String askText, AskResultHandler handler) {
        askForResultAndroid(voiceIOModuleName, askText, handler);
    }


    public void speakText(String text) {
        speakText(voiceIOModuleName, text);
    }

    /**
     * Sent as a one-way message from a posted thread, so the call returns before the message goes
     * out.
     */
    public void speakText(String module, String text) {
        postThread(() -> {
            QIData d = new QData().putString("text", text).putInteger("p", 1);
            mWorkService.postServiceMessage(module, "/dds/speakText", d);
        });
    }

    public void textCommand(String text) {
        textCommand(voiceIOModuleName, text);
    }

    public void textCommand(String module, String text) {
        // The text is dropped silently unless the module is online as a VUI module.
        if (getOnlineVuiModule(onlineKey(module)) == null) return;
        postThread(() -> {
            QIData d = new QData().putString("text", text);
            mWorkService.postServiceMessage(module, "/dds/dialogText", d);
        });
    }

    public static class ActivePageService extends JMgbusService {
        public ActivePageService(JMgbusModual holder) {
            super(holder);
            auto_remove_call_info = false;         // 热点回调，不移除回调信息
        }

        /**
         * Target of every voiceCommand watcher registered as "apCb". Returning null sends no
         * result data.
         */
        @MgbusApi
        public QIData apCb(QIData msg) {
            if (module instanceof ActivePage) {
                ((ActivePage) module).onVuiVoiceCommand(msg);
            }
            return null;
        }

        /**
         * The online and offline callbacks forward only when the holder is an ActivePage.
         */
        @MgbusApi
        public QIData vuiOnline(QIData msg) {
            if (module instanceof ActivePage) {
                ((ActivePage) module).onVuiOnline(msg);
            }
            return null;
        }

        @MgbusApi
        public QIData vuiOffline(QIData msg) {
            if (module instanceof ActivePage) {
                ((ActivePage) module).onVuiOffline(msg);
            }
            return null;
        }

        @MgbusApi
        public QIData nodeOffline(QIData msg) {
            if (module instanceof ActivePage) {
                ((ActivePage) module).onMgbusNodeOffline(msg);
            }
            return null;
        }

        @MgbusApi
        public QIData nodeOnline(QIData msg) {
            if (module instanceof ActivePage) {
                ((ActivePage) module).onMgbusNodeOnline(msg);
            }
            return null;
        }

        /**
         * Entry point for the control module's device commands, answered with the device action's
         * result.
         */
        @MgbusApi
        public QIData controlDevice(QIData msg) {
            return ((ActivePage) module).controlDevice(msg);
        }

    }

    private QIData controlDevice(QIData msg) {
        return deviceContainer.controlDevice(msg);
    }

    public interface VoiceCommandHandler {
        void onVoiceCommand(String command, QIData msg);
    }

    public interface AskResultHandler {
        void onAskResult(String text);
    }

    /**
     * The first call decides the instance. Later calls return it unchanged, whatever module or
     * host they pass. This variant connects to the given host on port 8877.
     */
    public static ActivePage getInstance(String module, String host) {
        synchronized (glApAccCtrl) {
            if (glApObj == null) {
                glApObj = new ActivePage("#0", host, 8877, module, 15, true, true);
            }
            return glApObj;
        }
    }

    /**
     * Same single instance, built with the hostless constructor if nothing was created yet.
     */
    public static ActivePage getInstance(String module) {
        synchronized (glApAccCtrl) {
            if (glApObj == null) {
                glApObj = new ActivePage("#0", module, 15, false);
            }
            return glApObj;
        }
    }

    private boolean doUpdateVocab(String cab, String word, List<String> words, String module, String action) {
        boolean ok = false;
        // The lookup is an exact key match. A named module that is not online sends nothing and
        // returns false. A blank module means every online VUI module. Both read the online map
        // under its lock.
        if (getOnlineVuiModule(module) != null) {
            ok = postUpdateVocabMessage(cab, word, words, module, action);
        } else if (StringUtils.isNotValidStr(module)) {
            for (String m : getVuiModuleKeyList()) {
                // The post is evaluated before "|| ok", so every module is sent to even after an
                // earlier success. The result is true if any module succeeded.
                ok = postUpdateVocabMessage(cab, word, words, m, action) || ok;
            }
        }
        return ok;
    }

    /**
     * A list of words takes precedence over a single word. With neither, for example for "clear",
     * only the vocabulary name and action are sent. The request is synchronous, and true means the
     * module answered ok.
     */
    private boolean postUpdateVocabMessage(String cab, String word, List<String> words, String module, String action) {
        QIData param = new QData().putString("cab", cab).putString("action", action);
        if (words != null) {
            param.putJsonArray("words", JMgbusUtil.JsonArrayFromStringList(words));
        } else if (word != null) {
            param.putString("words", word);
        }
        QIData re = mWorkService.postServiceRequest(module, "/dds/uploadVocabs", param);
        return JMgbusUtil.isMgbusResultOk(re);
    }

    /**
     * The public vocabulary methods differ only in the action sent: "rebuild", "add", "del" or
     * "clear". Each follows the module rules of doUpdateVocab.
     */
    public boolean rebuildVocab(String cab, List<String> asList, String module) {
        return doUpdateVocab(cab, null, asList, module, "rebuild");
    }

    public boolean appendVocab(String cab, List<String> asList, String module) {
        return doUpdateVocab(cab, null, asList, module, "add");
    }

    public boolean appendVocab(String cab, String word, String module) {
        return doUpdateVocab(cab, word, null, module, "add");
    }

    public boolean eraseVocab(String cab, List<String> asList, String module) {
        return doUpdateVocab(cab, null, asList, module, "del");
    }

    public boolean eraseVocab(String cab, String word, String module) {
        return doUpdateVocab(cab, word,null, module, "del");
    }

    public boolean clearVocab(String cab, String module) {
        return doUpdateVocab(cab, null, null, module, "clear");
    }
}
