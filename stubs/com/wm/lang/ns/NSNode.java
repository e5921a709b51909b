// Stand-in for Integration Server's NSNode: anything the namespace holds.
package com.wm.lang.ns;

public interface NSNode {
    NSName getNSName();
}
