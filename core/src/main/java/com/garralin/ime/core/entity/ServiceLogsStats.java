/*
 * Read-only mapping of the per-service statistics view, which ServiceLogsStatsRepository queries
 * by type, by name, paged, or by specification.
 */
package com.garralin.ime.core.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * 每个已发布服务的访问统计(视图 V_SERVICE_LOGS_STATS): 成功率为小数, 平均响应时间单位为秒
 */
@Entity
@Immutable
@Table(name = "V_SERVICE_LOGS_STATS")
public class ServiceLogsStats {

    @Id
    private String id;

    /**
     * getStatsInfoByName expects at most one row per name.
     */
    private String serviceName;

    private String serviceType;

    /**
     * The numeric type code that getStatsInfoByServiceType filters on.
     */
    private Integer serviceTypeValue;

    private Integer serviceStatusType;

    private Long requestSum;

    /**
     * Ratio as a fraction: 95 successes in 100 requests is 0.95, not 95.
     */
    private Double requestSuccessRadio;

    /**
     * In seconds, so a 250 ms average reads 0.25.
     */
    private Double responseAvgTime;

    private Long responseBytes;

    private Date createTime;

    public String getId() {
        return id;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public Integer getServiceTypeValue() {
        return serviceTypeValue;
    }

    public Integer getServiceStatusType() {
        return serviceStatusType;
    }

    public Long getRequestSum() {
        return requestSum;
    }

    public Double getRequestSuccessRadio() {
        return requestSuccessRadio;
    }

    public Double getResponseAvgTime() {
        return responseAvgTime;
    }

    public Long getResponseBytes() {
        return responseBytes;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
