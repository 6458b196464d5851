// Stand-in for the maker's qlib library, which no registry serves: only the members that jedge calls.
package com.syvovio.qlib;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.intf.QIDataList;

/**
 * QIData over a fastjson JSONObject, which it wraps rather than copies.
 */
public class QData implements QIData {
    protected final JSONObject mData;

    public QData() {
        this(new JSONObject());
    }

    public QData(JSONObject data) {
        mData = data;
    }

    public QData(QIData data) {
        this(data.asJsonObject());
    }

    public static QData fromString(String json) {
        return new QData(JSON.parseObject(json));
    }

    @Override
    public QIData putString(String key, String val) {
        return put(key, val);
    }

    @Override
    public QIData putInteger(String key, int val) {
        return put(key, val);
    }

    @Override
    public QIData putBoolean(String key, boolean val) {
        return put(key, val);
    }

    @Override
    public QIData putData(String key, QIData val) {
        return put(key, val == null ? null : val.asJsonObject());
    }

    @Override
    public QIData putJsonObject(String key, JSONObject val) {
        return put(key, val);
    }

    @Override
    public QIData putJsonArray(String key, JSONArray val) {
        return put(key, val);
    }

    @Override
    public QIData put(String key, Object val) {
        mData.put(key, val);
        return this;
    }

    @Override
    public String getString(String key) {
        return mData.getString(key);
    }

    @Override
    public String getString(String key, String def) {
        String val = mData.getString(key);
        return val == null ? def : val;
    }

    @Override
    public int getInteger(String key) {
        Integer val = mData.getInteger(key);
        return val == null ? -1 : val;
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        Boolean val = mData.getBoolean(key);
        return val == null ? def : val;
    }

    @Override
    public Object get(String key) {
        return mData.get(key);
    }

    @Override
    public QIData getData(String key) {
        JSONObject val = mData.getJSONObject(key);
        return val == null ? null : new QData(val);
    }

    @Override
    public QIDataList getDataList(String key) {
        JSONArray val = mData.getJSONArray(key);
        return val == null ? null : new QDataList(val);
    }

    @Override
    public JSONObject getJsonObject(String key) {
        return mData.getJSONObject(key);
    }

    @Override
    public boolean containsKey(String key) {
        return mData.containsKey(key);
    }

    @Override
    public void removeKey(String key) {
        mData.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return mData.isEmpty();
    }

    @Override
    public void clear() {
        mData.clear();
    }

    @Override
    public QIData copyData(QIData src) {
        return copyData(src.asJsonObject());
    }

    @Override
    public QIData copyData(JSONObject src) {
        mData.putAll(src);
        return this;
    }

    @Override
    public QIData copyFrom(QIData src, String[] keys) {
        for (String k : keys) {
            if (src.containsKey(k)) {
                mData.put(k, src.get(k));
            }
        }
        return this;
    }

    @Override
    public JSONObject asJsonObject() {
        return mData;
    }

    @Override
    public String toJSONString() {
        return mData.toJSONString();
    }

    @Override
    public String toJSONString(boolean pretty) {
        return pretty ? JSON.toJSONString(mData, SerializerFeature.PrettyFormat) : toJSONString();
    }

    @Override
    public String getObjSimpleFmtString(String path) {
        Object val = mData;
        for (String part : path.split("\\.")) {
            if (!(val instanceof JSONObject)) {
                return null;
            }
            val = ((JSONObject) val).get(part);
        }
        if (val == null || val instanceof String) {
            return (String) val;
        }
        return JSON.toJSONString(val);
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
