/*
 * Per-second log row for one service. It is built up through the increment methods and read in
 * aggregate by ServiceLogsRepository and ServiceLogsRepository2.
 */
package com.garralin.ime.core.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 某服务在某一秒的访问统计: 请求数、响应字节、响应时长(毫秒)、成功与失败数
 */
@Entity
@Table(name = "TB_SERVICE_LOGS")
public class ServiceLogs {

    /**
     * Not generated, so the caller must assign an id before saving.
     */
    @Id
    private String id;

    private String serviceName;

    private String serviceType;

    private Date requestDateTime;

    /**
     * Counters start at 0 so the increment methods can add at once. ServiceLogsRepository sums
     * concurr as the request count and takes its max as the peak.
     */
    private Long concurr = 0L;

    private Long responseBytes = 0L;

    /**
     * Sum of response times in this second. Example: requests of 120 ms and 80 ms give concurr 2
     * and responseTime 200, an average of 100 ms.
     */
    private Long responseTime = 0L;

    private Long responseSucc = 0L;

    private Long responseFail = 0L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public Date getRequestDateTime() {
        return requestDateTime;
    }

    public void setRequestDateTime(Date requestDateTime) {
        this.requestDateTime = requestDateTime;
    }

    public Long getConcurr() {
        return concurr;
    }

    /**
     * Setting any counter to null makes its increment method throw NullPointerException on
     * unboxing.
     */
    public void setConcurr(Long concurr) {
        this.concurr = concurr;
    }

    public Long getResponseBytes() {
        return responseBytes;
    }

    public void setResponseBytes(Long responseBytes) {
        this.responseBytes = responseBytes;
    }

    public Long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(Long responseTime) {
        this.responseTime = responseTime;
    }

    public Long getResponseSucc() {
        return responseSucc;
    }

    public void setResponseSucc(Long responseSucc) {
        this.responseSucc = responseSucc;
    }

    public Long getResponseFail() {
        return responseFail;
    }

    public void setResponseFail(Long responseFail) {
        this.responseFail = responseFail;
    }

    /**
     * Adds n to the boxed total and rebinds the field to a new Long.
     */
    public void concurrIncrement(long n) {
        concurr += n;
    }

    public void responseBytesIncrement(long n) {
        responseBytes += n;
    }

    public void responseTimeIncrement(long n) {
        responseTime += n;
    }

    public void responseSuccIncrement(long n) {
        responseSucc += n;
    }

    public void responseFailIncrement(long n) {
        responseFail += n;
    }
}
