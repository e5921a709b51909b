// Stand-in for Integration Server's IData: a document of keys in insertion order.
package com.wm.data;

public interface IData {
    IDataCursor getCursor();
}
