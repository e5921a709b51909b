// Stand-in for Integration Server's IDataFactory.
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {
    public static IData create() {
        return new Values();
    }

    public static IData create(Object[][] entries) {
        return new Values(entries);
    }
}
