// Stand-in for Integration Server's ACLManager: keeps the read and write ACL group of each folder.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ACLManager {
    private static final Map<String, String> readGroups = new ConcurrentHashMap<>();
    private static final Map<String, String> writeGroups = new ConcurrentHashMap<>();

    public static void setReadAclGroup(String node, String group) {
        readGroups.put(node, group);
    }

    public static void setWriteAclGroup(String node, String group) {
        writeGroups.put(node, group);
    }
}
