// Stand-in for Integration Server's JournalLogger: writes journal entries to standard error.
package com.wm.util;

public class JournalLogger {
    public static void log(int level, int facility, int severity, String message) {
        System.err.println("[journal " + level + "." + facility + "." + severity + "] " + message);
    }
}
