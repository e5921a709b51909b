// Stand-in for Integration Server's FlowMapCopy: copies one field to another.
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowMapCopy extends FlowElement {
    public FlowMapCopy(Values values) {
        super(values);
    }

    public void setMapFrom(String from) {
        set("from", from);
    }

    public void setMapFrom(String name, int type, int dimensions) {
        setMapFrom(path(new String[] {name}, new int[] {type}, new int[] {dimensions}));
    }

    public void setMapTo(String to) {
        set("to", to);
    }

    public void setMapTo(String[] names, int[] types, int[] dimensions) {
        setMapTo(path(names, types, dimensions));
    }
}
