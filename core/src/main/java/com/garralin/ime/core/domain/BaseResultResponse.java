/*
 * Response that carries one result object alongside the inherited "ok" status.
 */
package com.garralin.ime.core.domain;

/**
 * 带一个结果的接口响应
 */
public class BaseResultResponse extends BaseResponse {

    /**
     * Final and fixed at construction. Null is accepted.
     */
    private final Object result;

    public BaseResultResponse(Object result) {
        this.result = result;
    }

    public static BaseResultResponse ok(Object result) {
        return new BaseResultResponse(result);
    }

    public Object getResult() {
        return result;
    }
}
