// Stand-in for Integration Server's UnknownServiceException: the call of a service that the
// namespace does not hold.
package com.wm.app.b2b.server;

public class UnknownServiceException extends ServiceException {
    public UnknownServiceException(String message) {
        super(message);
    }
}
