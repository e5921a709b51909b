// Stand-in for Integration Server's dependency filter: the default filter, which keeps every
// reference.
package com.wm.app.b2b.server.ns;

public class NSDependencyManager$NSFilter {
    public static NSDependencyManager$NSFilter create() {
        return new NSDependencyManager$NSFilter();
    }
}
