/*
 * Per-second count of requests from one client, split by operating system, browser, version and
 * platform, which ServiceLogsClientRepository sums into rankings.
 */
package com.garralin.ime.core.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 某类服务在某一秒被同一客户端(User-Agent)访问的次数
 */
@Entity
@Table(name = "TB_SERVICE_LOGS_CLIENT")
public class ServiceLogsClient {

    /**
     * Not generated, so assign it before saving.
     */
    @Id
    private String id;

    /**
     * Compared with between in the repository queries, so this time decides which windows include
     * the row.
     */
    private Date requestTime;

    /**
     * Boxed request count that the repository sums. A null num adds nothing, since SQL sum skips
     * nulls.
     */
    private Integer num;

    private String serviceType;

    /**
     * The column name client_os is given explicitly rather than left to the naming strategy.
     */
    @Column(name = "client_os")
    private String clientOS;

    /**
     * Grouped together with reqBrowserVersion, so one browser in two versions forms two ranking
     * rows.
     */
    private String reqBrowser;

    private String reqBrowserVersion;

    private String reqPlatform;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(Date requestTime) {
        this.requestTime = requestTime;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getClientOS() {
        return clientOS;
    }

    public void setClientOS(String clientOS) {
        this.clientOS = clientOS;
    }

    public String getReqBrowser() {
        return reqBrowser;
    }

    public void setReqBrowser(String reqBrowser) {
        this.reqBrowser = reqBrowser;
    }

    public String getReqBrowserVersion() {
        return reqBrowserVersion;
    }

    public void setReqBrowserVersion(String reqBrowserVersion) {
        this.reqBrowserVersion = reqBrowserVersion;
    }

    public String getReqPlatform() {
        return reqPlatform;
    }

    public void setReqPlatform(String reqPlatform) {
        this.reqPlatform = reqPlatform;
    }
}
