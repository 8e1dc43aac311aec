/*
 * Checked error that copies its cause's message, so a null cause throws NullPointerException.
 */
package com.garralin.ime.core.exception;

/**
 * 数据源不可用
 */
public class UnavailableDatasourceException extends Exception {

    public UnavailableDatasourceException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
