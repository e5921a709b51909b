// Stand-in for Integration Server's InvokeException: wraps the cause of a failed invocation.
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

public class InvokeException extends ServerException {
    public InvokeException(Throwable cause) {
        super(cause);
    }
}
