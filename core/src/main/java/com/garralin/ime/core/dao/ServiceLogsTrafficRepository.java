/*
 * Ranks client IP addresses by total traffic bytes within an inclusive time window.
 */
package com.garralin.ime.core.dao;

import com.garralin.ime.core.entity.ServiceLogsTraffic;

import java.util.Date;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 * Each row is an Object[] of an IP and its summed traffic, largest first. The count query counts
 * distinct IPs, so paging totals match the number of groups.
 */
public interface ServiceLogsTrafficRepository extends CrudRepository<ServiceLogsTraffic, String> {

    /**
     * 每行: IP, 流量, 流量降序
     */
    @Query(value = "select t.ip, sum(t.traffic) from ServiceLogsTraffic t where t.requestDateTime between ?1 and ?2"
            + " group by t.ip order by sum(t.traffic) desc",
            countQuery = "select count(distinct t.ip) from ServiceLogsTraffic t where t.requestDateTime between ?1 and ?2")
    Page<Object> getIPTraffic(Date start, Date end, Pageable pageable);
}
