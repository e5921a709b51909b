// Stand-in for Integration Server's Values: the document class behind IData here, an ordered
// list of key and value pairs.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Values implements IData, Serializable {
    private final List<String> keys = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public Values() {
    }

    public Values(Object[][] entries) {
        for (Object[] entry : entries) {
            insert(keys.size(), (String) entry[0], entry[1]);
        }
    }

    public IDataCursor getCursor() {
        return new IDataCursor(this);
    }

    public synchronized int size() {
        return keys.size();
    }

    public synchronized int indexOf(String key, int from) {
        for (int i = from; i < keys.size(); i++) {
            if (keys.get(i).equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized String keyAt(int index) {
        return index >= 0 && index < keys.size() ? keys.get(index) : null;
    }

    public synchronized Object valueAt(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public synchronized void set(int index, Object value) {
        values.set(index, value);
    }

    public synchronized void insert(int index, String key, Object value) {
        keys.add(index, key);
        values.add(index, value);
    }
}
