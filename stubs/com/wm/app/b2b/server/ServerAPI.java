// Stand-in for Integration Server's ServerAPI: registers flow services in the namespace.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSignature;

public class ServerAPI {
    public static void registerFlowService(String packageName, NSName name, FlowRoot flow, NSSignature signature)
            throws ServiceSetupException {
        if (Namespace.current().nodeExists(name)) {
            throw new ServiceSetupException("Node " + name + " already exists");
        }
        Namespace.current().putNode(new BaseService(name, packageName, signature, null, flow), new Package(packageName));
    }
}
