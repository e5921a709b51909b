// Stand-in for Integration Server's text UUID: a random UUID.
package com.wm.util.text;

public class UUID {
    public static String generate() {
        return java.util.UUID.randomUUID().toString();
    }
}
