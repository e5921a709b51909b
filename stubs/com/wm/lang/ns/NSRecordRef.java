// Stand-in for Integration Server's NSRecordRef: a field that refers to a document type.
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;

public class NSRecordRef extends NSRecord {
    private final NSRecord target;

    public NSRecordRef(Namespace namespace, String name, NSRecord target, int dimensions) {
        super(namespace, name, 4, dimensions);
        this.target = target;
    }

    public NSField[] getFields() {
        return target.getFields();
    }
}
