// Stand-in for Integration Server's FlowMapDelete: drops a field.
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowMapDelete extends FlowElement {
    public FlowMapDelete(Values values) {
        super(values);
    }

    public void setField(String field) {
        set("field", field);
    }

    public void setField(String name, int type, int dimensions) {
        setField(path(new String[] {name}, new int[] {type}, new int[] {dimensions}));
    }
}
