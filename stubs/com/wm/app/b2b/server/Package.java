// Stand-in for Integration Server's Package: a loaded package and its manifest.v3.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public class Package {
    private final String name;
    private final IData manifest;

    public Package(String name) {
        this(name, IDataFactory.create());
    }

    /** Host part: a package with the values of its manifest.v3. */
    public Package(String name, IData manifest) {
        this.name = name;
        this.manifest = manifest;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return !"no".equals(getProperty("enabled"));
    }

    public String getProperty(String key) {
        Object value = IDataUtil.get(manifest.getCursor(), key);
        return value instanceof String ? (String) value : null;
    }

    /** Host part: the names of a record of the manifest, such as startup_services, in order. */
    public String[] getServiceList(String key) {
        IData list = IDataUtil.getIData(manifest.getCursor(), key);
        return list == null ? new String[0] : new com.softwareag.util.IDataMap(list).keySet().toArray(new String[0]);
    }

    public Manifest getManifest() {
        return new Manifest();
    }

    public Store getStore() {
        return new Store();
    }

    public class Manifest {
        public boolean isSystemPkg() {
            return "yes".equals(getProperty("system_package"));
        }
    }

    public class Store {
        /** Whether the package holds the node of that name. */
        public boolean descriptionPathExists(NSName node) {
            return name.equals(Namespace.current().getPackageName(node.getFullName()));
        }
    }
}
