/*
 * Unchecked error raised when a service name is already taken.
 */
package com.garralin.ime.core.exception;

public class ServiceDuplicatedException extends RuntimeException {

    public ServiceDuplicatedException(String message) {
        super(message);
    }
}
