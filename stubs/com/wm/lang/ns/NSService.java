// Stand-in for Integration Server's NSService: a service node.
package com.wm.lang.ns;

public abstract class NSService implements NSNode {
    public static final NSType TYPE = new NSType("service");
    private final NSName name;

    protected NSService(NSName name) {
        this.name = name;
    }

    public NSName getNSName() {
        return name;
    }
}
