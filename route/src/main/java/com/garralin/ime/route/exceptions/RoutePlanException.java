/*
 * Unchecked error carrying a message about why route planning failed.
 */
package com.garralin.ime.route.exceptions;

/**
 * 路径规划失败
 */
public class RoutePlanException extends RuntimeException {

    public RoutePlanException(String message) {
        super(message);
    }
}
