// Stand-in for Integration Server's ISRuntimeException: an unchecked server failure.
package com.wm.app.b2b.server;

public class ISRuntimeException extends RuntimeException {
    public ISRuntimeException(String message) {
        super(message);
    }
}
