/*
 * Unchecked error raised when a requested service cannot be found.
 */
package com.garralin.ime.core.exception;

public class ServiceNotExistException extends RuntimeException {

    public ServiceNotExistException(String message) {
        super(message);
    }
}
