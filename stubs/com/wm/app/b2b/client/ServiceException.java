// Stand-in for Integration Server's client ServiceException: a failed remote call, naming the
// class of the failure as its error type.
package com.wm.app.b2b.client;

public class ServiceException extends com.wm.util.ServerException {
    private final String errorType;

    public ServiceException(Throwable cause) {
        super(cause);
        this.errorType = cause.getClass().getName();
    }

    public String getErrorType() {
        return errorType;
    }
}
