// Stand-in for Integration Server's NSName: a namespace name, "folder:node" or a folder's name.
package com.wm.lang.ns;

public class NSName {
    private final String interfaceName;
    private final String nodeName;

    private NSName(String interfaceName, String nodeName) {
        this.interfaceName = interfaceName;
        this.nodeName = nodeName;
    }

    public static NSName create(String name) {
        if (name == null) {
            return null;
        }
        int colon = name.indexOf(':');
        return colon < 0 ? new NSName(name, null) : new NSName(name.substring(0, colon), name.substring(colon + 1));
    }

    public static NSName create(String interfaceName, String nodeName) {
        return new NSName(interfaceName, nodeName);
    }

    /** Host part: the folder that holds the node. */
    public String getInterfaceName() {
        return interfaceName;
    }

    public String getFullName() {
        return nodeName == null ? interfaceName : interfaceName + ":" + nodeName;
    }

    public String toString() {
        return getFullName();
    }
}
