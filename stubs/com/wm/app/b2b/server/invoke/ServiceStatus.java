// Stand-in for Integration Server's ServiceStatus: the outcome of one invocation.
package com.wm.app.b2b.server.invoke;

import com.wm.data.IData;

public class ServiceStatus {
    private IData returnValue;

    public void setReturnValue(IData returnValue) {
        this.returnValue = returnValue;
    }

    public IData getReturnValue() {
        return returnValue;
    }
}
