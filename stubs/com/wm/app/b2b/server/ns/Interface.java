// Stand-in for Integration Server's Interface: a folder of the namespace.
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;

public class Interface extends NSInterface {
    public Interface(NSName name) {
        super(name);
    }
}
