/*
 * Null-tolerant close helper that catches any Exception thrown while closing, so a failing close
 * does not reach the caller.
 */
package com.garralin.ime.core.support;

/**
 * 通用工具
 */
public class BaseUtil {

    /**
     * 关闭资源, 忽略关闭时的错误
     */
    public static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignore) {
            // do nothing
        }
    }
}
