/*
 * Reads, aggregates and bulk-deletes the per-second log rows of a named service.
 */
package com.garralin.ime.core.dao;

import com.garralin.ime.core.entity.ServiceLogs;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * getServiceOverview returns one Object[] row. The sum of concurr gives total requests and the max
 * gives the busiest second. When the name has no rows the result is null.
 */
public interface ServiceLogsRepository extends CrudRepository<ServiceLogs, String> {

    /**
     * 一行: 服务类型, 最大并发, 请求总数, 成功数, 响应总时长; 无日志时为 null
     */
    @Query("select max(l.serviceType), max(l.concurr), sum(l.concurr), sum(l.responseSucc), sum(l.responseTime)"
            + " from ServiceLogs l where l.serviceName = ?1 group by l.serviceName")
    Object getServiceOverview(String serviceName);

    /**
     * Both ends are inclusive, and rows come back oldest first.
     */
    @Query("select l from ServiceLogs l where l.serviceName = ?1 and l.requestDateTime between ?2 and ?3"
            + " order by l.requestDateTime")
    List<ServiceLogs> getServiceLogsByDate(String serviceName, Date start, Date end);

    /**
     * Bulk delete sent straight to the database inside its own transaction. It returns the number
     * of rows removed.
     */
    @Transactional
    @Modifying
    @Query("delete from ServiceLogs l where l.serviceName = ?1")
    int deleteLogsByServiceName(String serviceName);
}
