// Stand-in for Integration Server's Namespace: every node of the loaded packages by name, and the
// package that holds it.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Package;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class Namespace {
    private static final Namespace namespace = new Namespace();
    private final Map<String, NSNode> nodes = new ConcurrentSkipListMap<>();
    private final Map<String, String> packages = new ConcurrentHashMap<>();

    public static Namespace current() {
        return namespace;
    }

    public static BaseService getService(NSName name) {
        NSNode node = namespace.getNode(name);
        return node instanceof BaseService ? (BaseService) node : null;
    }

    public static Interface getInterface(NSName name) {
        NSNode node = namespace.getNode(name);
        return node instanceof Interface ? (Interface) node : null;
    }

    public boolean nodeExists(NSName name) {
        return getNode(name) != null;
    }

    public NSNode getNode(NSName name) {
        return name == null ? null : getNode(name.getFullName());
    }

    public NSNode getNode(String name) {
        return nodes.get(name);
    }

    /** Adds the node to the package; a folder that is there already stays as it is. */
    public void putNode(NSNode node, Package pkg) {
        String name = node.getNSName().getFullName();
        if (!(node instanceof Interface && nodes.containsKey(name))) {
            nodes.put(name, node);
            packages.put(name, pkg.getName());
        }
    }

    /** The services of every package, each as nsname and package. */
    public IData[] getNodeList(NSType type) {
        List<IData> list = new ArrayList<>();
        for (NSNode node : nodes.values()) {
            if (type == NSService.TYPE && node instanceof NSService) {
                String name = node.getNSName().getFullName();
                list.add(IDataFactory.create(new Object[][] {{"nsname", name}, {"package", packages.get(name)}}));
            }
        }
        return list.toArray(new IData[0]);
    }

    /** Host part: all nodes, in name order. */
    public List<NSNode> getNodes() {
        return new ArrayList<>(nodes.values());
    }

    /** Host part: the package that holds a node. */
    public String getPackageName(String name) {
        return packages.get(name);
    }

    /** Host part: removes a node; false when there was none. */
    public boolean removeNode(String name) {
        packages.remove(name);
        return nodes.remove(name) != null;
    }
}
