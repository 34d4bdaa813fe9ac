package com.lorlanor.exception;

/**
 * Unchecked failure of an outgoing service call that is not an HTTP status error. The original
 * failure is kept as the cause.
 */
public class ServiceRequestException extends RuntimeException {

    public ServiceRequestException(Throwable cause) {
        super(cause);
    }
}
