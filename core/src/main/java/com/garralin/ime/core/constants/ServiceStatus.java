/*
 * Turns a numeric service status into its Chinese label for display.
 */
package com.garralin.ime.core.constants;

/**
 * 服务状态: 0 停止, 1 运行, 9 异常
 */
public class ServiceStatus {

    public static String getServiceStatus2(Integer status) {
        if (status == null) {
            return "";
        }
        switch (status) {
            case 1:
                return "运行";
            case 9:
                return "异常";
            // Every code other than 1 or 9, including 0 and unknown values, is labelled stopped.
            default:
                return "停止";
        }
    }
}
