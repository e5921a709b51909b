// Stand-in for Integration Server's NSField: a field of a signature or document type.
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;

public class NSField {
    private final String name;
    private final int type;
    private final int dimensions;
    private boolean optional;
    private String comment;
    private int javaWrapperType;

    public NSField(Namespace namespace, String name, int type, int dimensions) {
        this.name = name;
        this.type = type;
        this.dimensions = dimensions;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getDimensions() {
        return dimensions;
    }

    public boolean isOptional() {
        return optional;
    }

    /** Host part, set from node.ndf. */
    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public String getComment() {
        return comment;
    }

    /** Host part, set from node.ndf. */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /** node.ndf names no content type, so a field has none. */
    public String getContentType() {
        return null;
    }

    public int getJavaWrapperType() {
        return javaWrapperType;
    }

    public void setJavaWrapperType(int javaWrapperType) {
        this.javaWrapperType = javaWrapperType;
    }
}
