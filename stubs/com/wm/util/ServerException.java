// Stand-in for Integration Server's ServerException: the checked exception of service calls.
package com.wm.util;

public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }

    public ServerException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
