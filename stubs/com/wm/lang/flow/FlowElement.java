// Stand-in for Integration Server's flow steps: each holds the values and steps it is given.
package com.wm.lang.flow;

import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class FlowElement {
    private final Values values;
    private final List<FlowElement> nodes = new ArrayList<>();

    public FlowElement(Values values) {
        this.values = values == null ? new Values() : values;
    }

    public void addNode(FlowElement node) {
        nodes.add(node);
    }

    /** Host part: the steps beneath this one. */
    public List<FlowElement> getNodes() {
        return nodes;
    }

    /** Host part: a value the step holds. */
    public Object get(String key) {
        int index = values.indexOf(key, 0);
        return index < 0 ? null : values.valueAt(index);
    }

    protected void set(String key, Object value) {
        int index = values.indexOf(key, 0);
        if (index < 0) {
            values.insert(values.size(), key, value);
        } else {
            values.set(index, value);
        }
    }

    public void setName(String name) {
        set("name", name);
    }

    /** A field path in the form "name;type;dim/name;type;dim". */
    protected static String path(String[] names, int[] types, int[] dimensions) {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            path.append(i > 0 ? "/" : "").append(names[i]).append(';').append(types[i]).append(';').append(dimensions[i]);
        }
        return path.toString();
    }
}
