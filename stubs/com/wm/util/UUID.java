// Stand-in for Integration Server's UUID: a random UUID.
package com.wm.util;

public class UUID {
    public static String generate() {
        return java.util.UUID.randomUUID().toString();
    }
}
