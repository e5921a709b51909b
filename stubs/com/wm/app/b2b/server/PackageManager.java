// Stand-in for Integration Server's PackageManager: the loaded packages by name.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class PackageManager {
    private static final Map<String, Package> packages = new ConcurrentSkipListMap<>();

    public static Package getPackage(String name) {
        return packages.get(name);
    }

    public static Package[] getAllPackages() {
        return packages.values().toArray(new Package[0]);
    }

    /** Host part. */
    public static void addPackage(Package pkg) {
        packages.put(pkg.getName(), pkg);
    }
}
