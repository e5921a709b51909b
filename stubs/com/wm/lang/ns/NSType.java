// Stand-in for Integration Server's NSType: the kind of a namespace node.
package com.wm.lang.ns;

public class NSType {
    private final String name;

    public NSType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
