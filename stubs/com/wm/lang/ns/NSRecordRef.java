// Stand-in for Integration Server's NSRecordRef: a field that refers to a document type.
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;

public class NSRecordRef extends NSRecord {
    private final NSRecord target;
    private final String targetName;

    public NSRecordRef(Namespace namespace, String name, NSRecord target, int dimensions) {
        super(namespace, name, 4, dimensions);
        this.target = target;
        this.targetName = null;
    }

    /** Host part: a reference by the document type's name, looked up when its fields are read. */
    public NSRecordRef(Namespace namespace, String name, String targetName, int dimensions) {
        super(namespace, name, 4, dimensions);
        this.target = null;
        this.targetName = targetName;
    }

    /** The fields of the document type; none where no document type has that name. */
    public NSField[] getFields() {
        Object record = targetName == null ? target : Namespace.current().getNode(NSName.create(targetName));
        return record instanceof NSRecord ? ((NSRecord) record).getFields() : new NSField[0];
    }
}
