package org.h2.plus.exception;

/**
 * Thrown when the H2 server cannot be built, or is started or stopped out of order.
 */
public class H2ServerException extends Exception {

    public H2ServerException(String message) {
        super(message);
    }

    /**
     * Carries the underlying failure, such as the SQLException when start fails.
     */
    public H2ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
