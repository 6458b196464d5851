/*
 * Static helpers that build QIData descriptors of named parameters, each with a key and a type of
 * string, int, bool or enum. The int form adds rangeStart and rangeEnd, and the enum form adds a
 * values array.
 */
package com.syvovio.jedge.ap;

import com.syvovio.jedge.JMgbusUtil;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class APParamUtil {
    public static QIData createStringParam(String key) {
        return new QData()
                .putString("key", key)
                .putString("type", "string");
    }

    /**
     * start and end are stored as given under rangeStart and rangeEnd; nothing checks that start
     * is not larger than end.
     */
    public static QIData createIntParam(String key, int start, int end) {
        return new QData()
                .putString("key", key)
                .putString("type", "int")
                .putInteger("rangeStart", start)
                .putInteger("rangeEnd", end);
    }

    public static QIData createBoolParam(String key) {
        return new QData()
                .putString("key", key)
                .putString("type", "bool");
    }

    public static QIData createEnumParam(String key, String... values) {
        QIData param = new QData()
                .putString("key", key)
                .putString("type", "enum");

        // The varargs array is copied into a list to hand to JsonArrayFromStringList; with no
        // values passed the list is empty.
        List<String> list = new ArrayList<>(Arrays.asList(values));
        param.put("values", JMgbusUtil.JsonArrayFromStringList(list));
        return param;
    }
}
