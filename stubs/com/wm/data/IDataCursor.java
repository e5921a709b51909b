// Stand-in for Integration Server's IDataCursor: a position in a document; a new cursor stands
// before the first entry.
package com.wm.data;

import com.wm.util.Values;

public class IDataCursor {
    private final Values data;
    private int position = -1;

    public IDataCursor(Values data) {
        this.data = data;
    }

    public boolean first() {
        position = 0;
        return data.size() > 0;
    }

    public boolean first(String key) {
        position = data.indexOf(key, 0);
        return position >= 0;
    }

    public boolean next() {
        return ++position < data.size();
    }

    public boolean hasMoreData() {
        return position + 1 < data.size();
    }

    public String getKey() {
        return data.keyAt(position);
    }

    public Object getValue() {
        return data.valueAt(position);
    }

    public void setValue(Object value) {
        data.set(position, value);
    }

    public void insertAfter(String key, Object value) {
        data.insert(++position, key, value);
    }

    /**
     * Does nothing here; in Integration Server, destroy releases the cursor, which must not be
     * used afterward.
     */
    public void destroy() {
    }
}
