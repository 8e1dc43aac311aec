/*
 * Mutable record of one served request: client address, start time, elapsed milliseconds, user
 * agent, status code, URL, referrer, response size and the service it hit. It is filled through
 * setters, with no checks.
 */
package com.garralin.ime.log.component;

import java.util.Date;

/**
 * 一条访问日志记录
 */
public class AccessLog {
    // 客户端IP
    private String ip;
    // 请求时间
    private Date requestTime;
    // 耗时(毫秒)
    private long used;
    // User-Agent
    private String client;
    // HTTP状态码
    private int code;
    // 请求地址
    private String url;
    // Referer
    private String reference;
    // 响应字节数
    private long traffic;
    // 服务名
    private String serviceName;
    // 服务类型
    private String serviceType;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Date getRequestTime() {
        return requestTime;
    }

    /**
     * Keeps the given Date object itself, and getRequestTime hands back that same object, so
     * changing it later changes this record.
     */
    public void setRequestTime(Date requestTime) {
        this.requestTime = requestTime;
    }

    public long getUsed() {
        return used;
    }

    /**
     * Stored as given; like the other numeric fields it stays 0 until a setter runs.
     */
    public void setUsed(long used) {
        this.used = used;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public long getTraffic() {
        return traffic;
    }

    public void setTraffic(long traffic) {
        this.traffic = traffic;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * serviceName and serviceType have no default and stay null until set, so readers must allow
     * for null.
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }
}
