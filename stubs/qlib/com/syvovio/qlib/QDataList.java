// Stand-in for the maker's qlib library, which no registry serves: only the members that jedge calls.
package com.syvovio.qlib;

import com.alibaba.fastjson.JSONArray;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.intf.QIDataList;

/**
 * A JSONArray itself, sharing the items of the array it is made from; callers cast it to JSONArray.
 */
public class QDataList extends JSONArray implements QIDataList {
    public QDataList() {
    }

    public QDataList(JSONArray list) {
        super(list);
    }

    @Override
    public int getItemCount() {
        return size();
    }

    @Override
    public QIData getItem(int i) {
        return new QData(getJSONObject(i));
    }

    public JSONArray asJsonArray() {
        return this;
    }

    public Object asJson() {
        return this;
    }
}
