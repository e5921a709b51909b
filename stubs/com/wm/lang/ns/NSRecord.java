// Stand-in for Integration Server's NSRecord: a document field, or a document type in the namespace.
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;

import java.util.ArrayList;
import java.util.List;

public class NSRecord extends NSField implements NSNode {
    private final List<NSField> fields = new ArrayList<>();
    private NSName nsName;

    public NSRecord(Namespace namespace, String name, int dimensions) {
        this(namespace, name, 2, dimensions);
    }

    protected NSRecord(Namespace namespace, String name, int type, int dimensions) {
        super(namespace, name, type, dimensions);
    }

    public void addField(NSField field) {
        fields.add(field);
    }

    public NSField[] getFields() {
        return fields.toArray(new NSField[0]);
    }

    public NSName getNSName() {
        return nsName;
    }

    /** Host part: the name of a document type. */
    public void setNSName(NSName nsName) {
        this.nsName = nsName;
    }
}
