// Stand-in for Integration Server's ServiceSetupException: a service that cannot be registered.
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

public class ServiceSetupException extends ServerException {
    public ServiceSetupException(String message) {
        super(message);
    }
}
