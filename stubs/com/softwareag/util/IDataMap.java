// Stand-in for Integration Server's IDataMap: a live Map view of an IData that writes through to it
// and keeps its keys in order.
package com.softwareag.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IDataMap extends AbstractMap<String, Object> implements IData {
    private final IData data;

    public IDataMap() {
        this(IDataFactory.create());
    }

    public IDataMap(IData data) {
        this.data = data == null ? IDataFactory.create() : data;
    }

    public IData getIData() {
        return data;
    }

    public IDataCursor getCursor() {
        return data.getCursor();
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        Map<String, Object> entries = new LinkedHashMap<>();
        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            entries.putIfAbsent(cursor.getKey(), cursor.getValue());
        }
        return entries.entrySet();
    }

    public boolean containsKey(Object key) {
        return data.getCursor().first((String) key);
    }

    public Object get(Object key) {
        return IDataUtil.get(data.getCursor(), (String) key);
    }

    public Object put(String key, Object value) {
        Object old = get(key);
        IDataUtil.put(data.getCursor(), key, value);
        return old;
    }

    public String getAsString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getAsNonEmptyString(String key) {
        String value = getAsString(key);
        return value == null || value.isEmpty() ? null : value;
    }

    public String getAsNonEmptyString(String key, String defaultValue) {
        String value = getAsNonEmptyString(key);
        return value == null ? defaultValue : value;
    }

    public String[] getAsStringArray(String key) {
        Object value = get(key);
        return value instanceof String ? new String[] {(String) value} : (String[]) value;
    }

    public IData getAsIData(String key) {
        Object value = get(key);
        return value instanceof IData ? (IData) value : null;
    }

    public IData[] getAsIDataArray(String key) {
        Object value = get(key);
        return value instanceof IData ? new IData[] {(IData) value} : (IData[]) value;
    }

    public Boolean getAsBoolean(String key) {
        Object value = get(key);
        return value == null || value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }
}
