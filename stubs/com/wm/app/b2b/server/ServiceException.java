// Stand-in for Integration Server's ServiceException: the failure of a service.
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

public class ServiceException extends ServerException {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
