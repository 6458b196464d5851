// Stand-in for the maker's qlib library, which no registry serves: only the members that jedge calls.
package com.syvovio.qlib.intf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A JSON object with typed accessors. The put methods return the data, so calls chain.
 */
public interface QIData {
    QIData putString(String key, String val);

    QIData putInteger(String key, int val);

    QIData putBoolean(String key, boolean val);

    QIData putData(String key, QIData val);

    QIData putJsonObject(String key, JSONObject val);

    QIData putJsonArray(String key, JSONArray val);

    QIData put(String key, Object val);

    String getString(String key);

    String getString(String key, String def);

    /**
     * -1 when the key is missing.
     */
    int getInteger(String key);

    boolean getBoolean(String key, boolean def);

    Object get(String key);

    /**
     * Null when the key is missing.
     */
    QIData getData(String key);

    QIDataList getDataList(String key);

    /**
     * The nested object itself, so changes to it show in this data.
     */
    JSONObject getJsonObject(String key);

    boolean containsKey(String key);

    void removeKey(String key);

    boolean isEmpty();

    void clear();

    QIData copyData(QIData src);

    QIData copyData(JSONObject src);

    /**
     * Copies the named keys that src holds.
     */
    QIData copyFrom(QIData src, String[] keys);

    JSONObject asJsonObject();

    String toJSONString();

    String toJSONString(boolean pretty);

    /**
     * The value at a dotted path such as "payload.img_code", as a string; null when absent.
     */
    String getObjSimpleFmtString(String path);
}
