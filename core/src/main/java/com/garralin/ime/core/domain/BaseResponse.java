/*
 * Base API response whose status is always "ok", since the field has no setter.
 */
package com.garralin.ime.core.domain;

/**
 * 接口响应
 */
public class BaseResponse {

    private String status = "ok";

    public static BaseResponse ok() {
        return new BaseResponse();
    }

    public String getStatus() {
        return status;
    }
}
