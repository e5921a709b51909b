// Stand-in for Integration Server's NSInterface: a folder of the namespace.
package com.wm.lang.ns;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.List;

public class NSInterface implements NSNode {
    private final NSName name;

    public NSInterface(NSName name) {
        this.name = name;
    }

    public NSName getNSName() {
        return name;
    }

    /** The nodes of this folder that the package holds, or null when it holds none. */
    public IData[] getNodeList(Package pkg) {
        List<IData> nodes = new ArrayList<>();
        for (NSNode node : Namespace.current().getNodes()) {
            String nodeName = node.getNSName().getFullName();
            if (name.getFullName().equals(node.getNSName().getInterfaceName()) && !nodeName.equals(name.getFullName())
                    && pkg.getName().equals(Namespace.current().getPackageName(nodeName))) {
                nodes.add(IDataFactory.create(new Object[][] {{"node_nsName", nodeName}}));
            }
        }
        return nodes.isEmpty() ? null : nodes.toArray(new IData[0]);
    }
}
