// Stand-in for Integration Server's NSServiceType: the kind of a service (java, flow or spec).
package com.wm.lang.ns;

public class NSServiceType extends NSType {
    public NSServiceType(String name) {
        super(name);
    }

    public boolean isSpecService() {
        return "spec".equals(toString());
    }
}
