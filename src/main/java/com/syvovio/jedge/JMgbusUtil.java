/*
 * Reads and writes the routing and event metadata that bus messages carry as JSON, through either
 * QIData or fastjson JSONObject. Call metadata sits under "~c": "i" is the call id, "r" marks that
 * the sender waits for a reply, and "t"/"s" are target and source objects holding a module "m" and
 * a channel "d". Event metadata sits under "~e" (type, key, time, source), while watcher id,
 * callback, event key and watch source are top-level fields. Setters create a missing "~c" or "~e"
 * container before writing. Getters instead return null, "" or -1 when their container is absent.
 */
package com.syvovio.jedge;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.TimeUtils;
import com.syvovio.qlib.util.sync.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JMgbusUtil extends JESocketUtil {
    public final static String JEDGE_MGBUS_VER          = "0.4.2.3";
    public final static String JEDGE_MGBUS_NAME         = "JMgbus";
    public final static String JEDGE_MGBUS_MODUAL_MGS_SERVER = "mgs";

    /**
     * Top-level key of the message that holds the service uri it is addressed to.
     */
    public final static String MG_SERVICE_URI_PATTERN   = "uri";

    public final static String JEDGE_MGBUS_CONFIG_SERVICE_NAME    = "@c";
    public final static String JEDGE_MGBUS_EVENT_CALLBACK   = "_cb";
    public final static String JEDGE_MGBUS_EVENT_KEY        = "_k";
    public final static String JEDGE_MGBUS_EVENT_SRC        = "_m";
    public final static String JEDGE_MGBUS_EVENT_KEY_DEFAULT  = "@";
    public final static String JEDGE_MGBUS_EVENT_WATCH_ID   = "_i";
    public final static String JEDGE_MGBUS_EVENT_EVENT      = "_e";
    public final static String JEDGE_MGBUS_EVENT_SERVICE_NAME     = "@t";
    public final static String JEDGE_MGBUS_EVENT_URI_WATCH  = "/@t/watch";
    public final static String JEDGE_MGBUS_EVENT_URI_REMOVE = "/@t/remove";

    public static final String vkey_jedge_message_login_key_ = "_lk";
    public static final String vkey_jedge_message_login_multi_forbidden_ = "_fm";
    public static final String vkey_jedge_message_login_debug_ = "_dg";
    public static final String vkey_jedge_message_sdk_ = "_sdk";
    public static final String vkey_jedge_message_login_sid_ = "_si";
    /**
     * Login message template whose three %s slots are filled in order with the source module
     * (inside "~c.s.m"), the login key "_lk" and the session id "_si"; the trailing newline is
     * part of the text.
     */
    public static final String sval_mgbus_message_login = "{\"~c\":{\"c\":\"l\",\"s\":{\"m\":\"%s\"}}, \"_lk\":\"%s\", \"_si\":\"%s\"}\n";

    public final static String JEDGE_MGBUS_EVENT_PARAM        = "~e";
    public final static String JEDGE_MGBUS_EVENT_PARAM_TYPE   = "e";
    public final static String JEDGE_MGBUS_EVENT_PARAM_KEY    = "k";
    public final static String JEDGE_MGBUS_EVENT_PARAM_TIME   = "t";
    public final static String JEDGE_MGBUS_EVENT_PARAM_SOURCE = "m";

    /**
     * Turns param in place into a call that waits for a reply, and returns a SyncCall pairing the
     * new call id with that same param object.
     */
    public static JESocketUtil.SyncCall addMgbusCallInfoToRequest(
            JSONObject param, String uri, String targMod, String srcMod) {
        // Math.random() is in [0,1), so the id falls in 0..Integer.MAX_VALUE-1 and is never
        // negative; this keeps it distinct from the -1 that getMgbusCallId returns when no id is
        // present.
        int callid = (int)(Math.random()*Integer.MAX_VALUE);
        JSONObject callInfo = param.getJSONObject("~c");
        if (callInfo == null) {
            callInfo = new JSONObject();
            callInfo.put("r", 1); // 同步模式下要标识等待答复，否则一律异步.
            param.put("~c", callInfo);
        }
        // Written every time: a param that is posted again, and so still carries "~c", goes to the
        // uri of this post.
        param.put(JMgbusUtil.MG_SERVICE_URI_PATTERN, uri);
        callInfo.put("i", callid);
        // Set again because a reused "~c" may have lost "r" through addMgbusCallInfoToMessage or
        // setAsyncCallResponse, and without it the message would be read as one that expects no
        // reply.
        callInfo.put("r", 1); // 同步模式下要标识等待答复，否则一律异步.
        setJedgeModuleParams(callInfo, targMod, srcMod);
        return new JESocketUtil.SyncCall(callid, param);
    }

    /**
     * Overwrites only the "m" field of "t" and "s". A channel "d" set earlier by SetMgChnSource or
     * SetMgChnTarget is kept.
     */
    private static void setJedgeModuleParams(JSONObject callInfo, String targMod, String srcMod) {
        JSONObject tar = callInfo.getJSONObject("t");
        if (tar==null) {
            tar = new JSONObject();
            callInfo.put("t", tar);
        }
        tar.put("m", targMod);
        JSONObject src = callInfo.getJSONObject("s");
        if (src==null) {
            src = new JSONObject();
            callInfo.put("s", src);
        }
        src.put("m", srcMod);
    }

    /**
     * Fire-and-forget counterpart of addMgbusCallInfoToRequest: no call id is assigned, and the
     * uri is written only when "~c" was absent, so a param that already carries call info keeps
     * its old uri.
     */
    public static void addMgbusCallInfoToMessage(JSONObject param, String uri, String targMod, String srcMod) {
        JSONObject callInfo = param.getJSONObject("~c");
        if (callInfo == null) {
            callInfo = new JSONObject();
            param.put("~c", callInfo);
            param.put(JMgbusUtil.MG_SERVICE_URI_PATTERN, uri);
        }
        callInfo.remove("r"); // 异步返回模式
        setJedgeModuleParams(callInfo, targMod, srcMod);
    }

    /**
     * Returns "~c.s.m", or null when "~c" or "s" is missing.
     */
    public static String GetMgModSource(QIData req) {
        JSONObject cinfo = req.getJsonObject("~c");
        if (cinfo != null) {
            JSONObject src = cinfo.getJSONObject("s");
            if (src != null) {
                return src.getString("m");
            }
        }
        return null;
    }

    /**
     * Creates "~c" and "s" as needed, so it can be called on a bare message before any other call
     * info exists.
     */
    public static void SetMgModSource(QIData req, String module) {
        JSONObject cinfo = req.getJsonObject("~c");
        if (cinfo == null) {
            cinfo = new JSONObject();
            req.putJsonObject("~c", cinfo);
        }
        JSONObject src = cinfo.getJSONObject("s");
        if (src == null) {
            src = new JSONObject();
            cinfo.put("s", src);
        }
        src.put("m", module);
    }

    public static String GetMgModTarget(QIData req) {
        JSONObject cinfo = req.getJsonObject("~c");
        if (cinfo != null ) {
            JSONObject src = cinfo.getJSONObject("t");
            if (src != null) {
                return src.getString("m");
            }
        }
        return null;
    }

    public static void SetMgModTarget(QIData req, String module) {
        JSONObject cinfo = req.getJsonObject("~c");
        if (cinfo == null) {
            cinfo = new JSONObject();
            req.putJsonObject("~c", cinfo);
        }
        JSONObject src = cinfo.getJSONObject("t");
        if (src == null) {
            src = new JSONObject();
            cinfo.put("t", src);
        }
        src.put("m", module);
    }

    /**
     * Returns the source channel "~c.s.d"; this field is separate from the source module "~c.s.m".
     */
    public static String MgChnSource(QIData req) {
        JSONObject cinfo = req.getJsonObject("~c");
        if (cinfo != null) {
            JSONObject src = cinfo.getJSONObject("s");
            if (src != null) {
                return src.getString("d");
            }
        }
        return null;
    }

    public static void SetMgChnSource(QIData req, String module) {
        JSONObject cinfo = req.getJsonObject("~c");
        if (cinfo == null) {
            cinfo = new JSONObject();
            req.putJsonObject("~c", cinfo);
        }
        JSONObject src = cinfo.getJSONObject("s");
        if (src == null) {
            src = new JSONObject();
            cinfo.put("s", src);
        }
        src.put("d", module);
    }

    public static String MgChnTarget(QIData req) {
        JSONObject cinfo = req.getJsonObject("~c");
        if (cinfo != null) {
            JSONObject src = cinfo.getJSONObject("t");
            if (src != null) {
                return src.getString("d");
            }
        }
        return null;
    }

    public static void SetMgChnTarget(QIData req, String module) {
        JSONObject cinfo = req.getJsonObject("~c");
        if (cinfo == null) {
            cinfo = new JSONObject();
            req.putJsonObject("~c", cinfo);
        }
        JSONObject src = cinfo.getJSONObject("t");
        if (src == null) {
            src = new JSONObject();
            cinfo.put("t", src);
        }
        src.put("d", module);
    }

    /**
     * Returns -1 when there is no "~c" or no "i"; ids made by addMgbusCallInfoToRequest are never
     * negative, so -1 cannot be mistaken for a real id.
     */
    public static int getMgbusCallId(QIData req) {
        JSONObject cinfo = req.getJsonObject("~c");
        if (cinfo != null) {
            if (cinfo.containsKey("i"))
                return cinfo.getInteger("i");
        }
        return -1;
    }

    public static void setMgbusCallId(QIData req, int callid) {
        JSONObject cinfo = req.getJsonObject("~c");
        if (cinfo == null) {
            cinfo = new JSONObject();
            req.putJsonObject("~c", cinfo);
        }
        cinfo.put("i", callid);
    }

    public static void setMgbusMessageUri(QIData req, String uri){
        req.putString(JMgbusUtil.MG_SERVICE_URI_PATTERN, uri);
    }

    public static String getMgbusMessageUri(QIData req){
        return req.getString(JMgbusUtil.MG_SERVICE_URI_PATTERN);
    }

    /**
     * Builds a result object; isMgbusResultOk, MgbusResultCode and MgbusResultMsg read back its
     * "code" and "msg".
     */
    public static QIData MgbusResult(int code, String msg) {
        QIData d = new QData();
        d.putInteger("code", code);
        d.putString("msg", msg);
        return d;
    }

    /**
     * Writes a line made of a timestamp with milliseconds, the stack line info at depth 2 and the
     * log text; the third bracketed field is always empty.
     */
    public static void printClientLog(String log){
        System.out.printf(Locale.CHINA,
                "[%s](%s)(%s):%s\n", TimeUtils.getNowStrWithMillis(), SystemUtils.getStackLineInfo(2), "", log);
    }

    public static int GetWatcherId(QIData resp) {
        return resp.getInteger(JMgbusUtil.JEDGE_MGBUS_EVENT_WATCH_ID);
    }

    public static void SetWatcherId(QIData msg_, int wid) {
        msg_.putInteger(JMgbusUtil.JEDGE_MGBUS_EVENT_WATCH_ID, wid);
    }
    /**
     * Returns "" when "~e" is missing, but null when "~e" exists without an "e" field, so callers
     * must handle both values.
     */
    public static String GetEventType(QIData msg_) {
        JSONObject evt_param = msg_.getJsonObject(JEDGE_MGBUS_EVENT_PARAM);
        if (evt_param != null) {
            return evt_param.getString(JEDGE_MGBUS_EVENT_PARAM_TYPE);
        }
        return "";
    }
    public static String GetEventTime(QIData msg_) {
        JSONObject evt_param = msg_.getJsonObject(JEDGE_MGBUS_EVENT_PARAM);
        if (evt_param != null) {
            return evt_param.getString(JEDGE_MGBUS_EVENT_PARAM_TIME);
        }
        return "";
    }
    /**
     * Reads the top-level "_k", not the "~e.k" that SetEventKey writes; these are two different
     * fields.
     */
    public static String GetEventKey(QIData msg_) {
        return msg_.getString(JMgbusUtil.JEDGE_MGBUS_EVENT_KEY);
    }
    public static String GetEventSourceMode(QIData msg_) {
        JSONObject evt_param = msg_.getJsonObject(JEDGE_MGBUS_EVENT_PARAM);
        if (evt_param != null) {
            return evt_param.getString(JEDGE_MGBUS_EVENT_PARAM_SOURCE);
        }
        return "";
    }
    /**
     * Top-level "_m" is separate from the event source "~e.m" read by GetEventSourceMode.
     */
    public static String GetWatchSrc(QIData msg) {
        return msg.getString(JEDGE_MGBUS_EVENT_SRC);
    }
    public static void SetWatchSrc(QIData msg, String module) {
        msg.put(JEDGE_MGBUS_EVENT_SRC, module);
    }

    public static String GetCallback(QIData msg) {
        return msg.getString(JEDGE_MGBUS_EVENT_CALLBACK);
    }

    public static void SetEventType(QIData msg, String event) {
        JSONObject param = msg.getJsonObject(JEDGE_MGBUS_EVENT_PARAM);
        if (param == null) {
            param = new JSONObject();
            msg.putJsonObject(JMgbusUtil.JEDGE_MGBUS_EVENT_PARAM, param);
        }
        param.put(JMgbusUtil.JEDGE_MGBUS_EVENT_PARAM_TYPE, event);
    }

    /**
     * Stamps the current time as a string with milliseconds; GetEventTime returns that same
     * string.
     */
    public static void SetEventTime(QIData msg) {
        JSONObject param = msg.getJsonObject(JEDGE_MGBUS_EVENT_PARAM);
        if (param == null) {
            param = new JSONObject();
            msg.putJsonObject(JMgbusUtil.JEDGE_MGBUS_EVENT_PARAM, param);
        }
        param.put(JMgbusUtil.JEDGE_MGBUS_EVENT_PARAM_TIME, TimeUtils.getNowStrWithMillis());
    }

    public static void SetEventKey(QIData msg, String keyVal) {
        JSONObject param = msg.getJsonObject(JEDGE_MGBUS_EVENT_PARAM);
        if (param == null) {
            param = new JSONObject();
            msg.putJsonObject(JMgbusUtil.JEDGE_MGBUS_EVENT_PARAM, param);
        }
        param.put(JMgbusUtil.JEDGE_MGBUS_EVENT_PARAM_KEY, keyVal);
    }

    public static void SetEventSrcModule(QIData msg, String module) {
        JSONObject param = msg.getJsonObject(JEDGE_MGBUS_EVENT_PARAM);
        if (param == null) {
            param = new JSONObject();
            msg.putJsonObject(JMgbusUtil.JEDGE_MGBUS_EVENT_PARAM, param);
        }
        param.put(JMgbusUtil.JEDGE_MGBUS_EVENT_PARAM_SOURCE, module);
    }

    /**
     * With "~c" removed, isCallResponse returns true for this message.
     */
    public static void clearJedgeCallInfo(QIData param) {
        param.removeKey("~c");
    }

    /**
     * Sets "r" to 1, marking the message as one whose sender waits for a reply.
     */
    public static void unsetAsyncCallResponse(QIData req) {
        JSONObject cinfo = req.getJsonObject("~c");
        if (cinfo == null) {
            cinfo = new JSONObject();
            req.putJsonObject("~c", cinfo);
        }
        cinfo.put("r", 1); // 异步模式下要标识等待答复，否则一律不等待返回.
    }

    /**
     * Removes "r" so that no reply is awaited; does nothing when "~c" is absent.
     */
    public static void setAsyncCallResponse(QIData req) {
        JSONObject cinfo = req.getJsonObject("~c");
        if (cinfo != null)
            cinfo.remove("r"); // 去掉等待答复标识，不等待返回.
    }

    /**
     * Example: {"~c":{"r":1}} gives false, while {"~c":{"i":5}} or a message without "~c" gives
     * true. A null req, any other "r" value, or an "r" that cannot be read as an integer also
     * gives false.
     */
    public static boolean isCallResponse(QIData req) {
        if (req != null) {
            JSONObject ci = req.getJsonObject("~c");
            if (ci == null) // 回应消息
                return true;
            try {
                if (!ci.containsKey("r") || ci.getInteger("r")==-1)
                    return true;
                return false;
            } catch (Exception ignore) {}
        }
        return false;
    }

    /**
     * Success means the "code" built by MgbusResult equals 200.
     */
    public static boolean isMgbusResultOk(QIData msg) {
        return msg.getInteger("code")==200;
    }

    public static int MgbusResultCode(QIData msg) {
        return msg.getInteger("code");
    }

    public static String MgbusResultMsg(QIData msg) {
        return msg.getString("msg");
    }

    /**
     * A missing "local" flag counts as false.
     */
    public static boolean isLocalEvent(QIData msg) { return msg.getBoolean("local", false); }

    public static JSONArray JsonArrayFromStringList(List<String> asList) {
        JSONArray arr = new JSONArray();
        arr.addAll(asList);
        return arr;
    }

    /**
     * Any failure, such as a null array or an element that cannot be converted to String, yields
     * an empty list. Every result is a new mutable ArrayList.
     */
    public static List<String> JsonArrayToStringList(JSONArray asList) {
        try {
            return new ArrayList<>(asList.toJavaList(String.class));
        } catch (Exception ignore) {}
        return new ArrayList<>();
    }


    /**
     * Lock object guarding makeRandomWatcherId; ids fall in the same 0..Integer.MAX_VALUE-1 range
     * as call ids.
     */
    private static final Object randomIdAcc = new Object();
    public static int makeRandomWatcherId() {
        synchronized (randomIdAcc) {
            return (int)(Math.random()*Integer.MAX_VALUE);
        }
    }

}
