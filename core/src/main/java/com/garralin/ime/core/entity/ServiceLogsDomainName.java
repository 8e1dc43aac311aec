/*
 * Per-second count of references to one service from one referrer domain. ServiceLogsDNRepository
 * sums these to rank both domains and services.
 */
package com.garralin.ime.core.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 某服务在某一秒被同一来源(Referer)引用的次数
 */
@Entity
@Table(name = "TB_SERVICE_LOGS_DOMAIN")
public class ServiceLogsDomainName {

    /**
     * Assigned by the caller, not generated.
     */
    @Id
    private String id;

    /**
     * The repository windows include this time at both ends.
     */
    private Date requestTime;

    private String serviceName;

    private String domainName;

    /**
     * Boxed, and SQL sum skips nulls, so a null count adds nothing to either ranking.
     */
    private Integer num;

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

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }
}
