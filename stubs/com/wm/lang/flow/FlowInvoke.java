// Stand-in for Integration Server's FlowInvoke: an INVOKE step, with the service in its values.
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowInvoke extends FlowElement {
    public FlowInvoke(Values values) {
        super(values);
    }

    public void setInputMap(FlowMap map) {
        set("inputMap", map);
    }

    public void setOutputMap(FlowMap map) {
        set("outputMap", map);
    }
}
