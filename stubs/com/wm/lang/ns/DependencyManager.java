// Stand-in for Integration Server's DependencyManager: what a service refers to.
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.NSDependencyManager$NSFilter;
import com.wm.data.IData;

public interface DependencyManager {
    IData getReferenced(NSName name, NSDependencyManager$NSFilter filter);
}
