/*
 * Per-second traffic in bytes from one IP address, which ServiceLogsTrafficRepository sums and
 * ranks.
 */
package com.garralin.ime.core.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 某 IP 在某一秒的访问流量(字节)
 */
@Entity
@Table(name = "TB_SERVICE_LOGS_TRAFFIC")
public class ServiceLogsTraffic {

    /**
     * Assigned by the caller, since there is no generator.
     */
    @Id
    private String id;

    private String ip;

    /**
     * Matched inclusively against the bounds of the repository window.
     */
    private Date requestDateTime;

    /**
     * Boxed byte count. SQL sum ignores nulls, so a null row adds no traffic to its IP's total.
     */
    private Long traffic;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Date getRequestDateTime() {
        return requestDateTime;
    }

    public void setRequestDateTime(Date requestDateTime) {
        this.requestDateTime = requestDateTime;
    }

    public Long getTraffic() {
        return traffic;
    }

    public void setTraffic(Long traffic) {
        this.traffic = traffic;
    }
}
