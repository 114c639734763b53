/*
 * Unchecked exception that carries another throwable as its cause.
 */
package com.jalnevio.recordo;

public class RecordoError extends RuntimeException {

    public RecordoError(final Throwable cause) {
        super(cause);
    }
}
