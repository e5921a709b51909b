// Stand-in for Integration Server's FlowMap: a MAP step holding its map actions.
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowMap extends FlowElement {
    public FlowMap(Values values) {
        super(values);
    }
}
