// Stand-in for Integration Server's IDataUtil: reads, writes, merges and deep copies documents.
package com.wm.data;

import java.io.IOException;

public class IDataUtil {
    public static Object get(IDataCursor cursor, String key) {
        return cursor.first(key) ? cursor.getValue() : null;
    }

    public static IData getIData(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value instanceof IData ? (IData) value : null;
    }

    public static void put(IDataCursor cursor, String key, Object value) {
        if (cursor.first(key)) {
            cursor.setValue(value);
        } else {
            while (cursor.hasMoreData()) {
                cursor.next();
            }
            cursor.insertAfter(key, value);
        }
    }

    /** Copies every entry of from into to, replacing entries of the same key. */
    public static void merge(IData from, IData to) {
        if (from == null || to == null) {
            return;
        }
        IDataCursor source = from.getCursor();
        IDataCursor target = to.getCursor();
        while (source.next()) {
            put(target, source.getKey(), source.getValue());
        }
    }

    /**
     * Values other than documents and arrays are shared here; Integration Server copies them by
     * serialization.
     */
    public static IData deepClone(IData data) throws IOException {
        IData copy = IDataFactory.create();
        IDataCursor source = data.getCursor();
        IDataCursor target = copy.getCursor();
        while (source.next()) {
            target.insertAfter(source.getKey(), cloneValue(source.getValue()));
        }
        return copy;
    }

    private static Object cloneValue(Object value) throws IOException {
        if (value instanceof IData) {
            return deepClone((IData) value);
        }
        if (value instanceof Object[]) {
            Object[] array = ((Object[]) value).clone();
            for (int i = 0; i < array.length; i++) {
                array[i] = cloneValue(array[i]);
            }
            return array;
        }
        return value;
    }
}
