/*
 * Read-only mapping of the single-row overview view. @Immutable keeps Hibernate from writing
 * changes back, and there are no setters.
 */
package com.garralin.ime.core.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * 全部服务的概览(视图 V_SERVICE_LOGS_OVERVIEW, 只有一行): 服务数、各状态服务数、请求总数、成功数与流量
 */
@Entity
@Immutable
@Table(name = "V_SERVICE_LOGS_OVERVIEW")
public class ServiceLogsOverview {

    /**
     * Key of the view's one row, read through ServiceLogsOverviewRepository with findById or
     * findAll.
     */
    @Id
    private Integer id;

    /**
     * Boxed Long, so a null from the view maps as null rather than 0.
     */
    private Long serviceNum;

    private Long runningNum;

    private Long stoppedNum;

    private Long errorNum;

    private Long requestSum;

    private Long responseSucc;

    private Long responseBytes;

    public Integer getId() {
        return id;
    }

    public Long getServiceNum() {
        return serviceNum;
    }

    public Long getRunningNum() {
        return runningNum;
    }

    public Long getStoppedNum() {
        return stoppedNum;
    }

    public Long getErrorNum() {
        return errorNum;
    }

    public Long getRequestSum() {
        return requestSum;
    }

    public Long getResponseSucc() {
        return responseSucc;
    }

    public Long getResponseBytes() {
        return responseBytes;
    }
}
