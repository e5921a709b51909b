// Stand-in for Integration Server's FlowMapSet: sets a field to a value.
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowMapSet extends FlowElement {
    public FlowMapSet(Values values) {
        super(values);
    }

    public void setOverwrite(boolean overwrite) {
        set("overwrite", overwrite);
    }

    public void setField(String field) {
        set("field", field);
    }

    public void setField(String name, int type, int dimensions) {
        setField(new String[] {name}, new int[] {type}, new int[] {dimensions});
    }

    public void setField(String[] names, int[] types, int[] dimensions) {
        setField(path(names, types, dimensions));
    }

    public void setInput(String input) {
        set("input", input);
    }
}
