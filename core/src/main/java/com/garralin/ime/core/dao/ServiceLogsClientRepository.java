/*
 * Aggregates per-second client records over a time window into paged rankings by browser and
 * version, by operating system and by platform, each ordered by summed request count, highest
 * first. Each row is an Object[] of the grouped columns followed by the sum. The window includes
 * both bounds, because JPQL between is inclusive.
 */
package com.garralin.ime.core.dao;

import com.garralin.ime.core.entity.ServiceLogsClient;

import java.util.Date;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 * Each countQuery counts distinct groups so the Page can report totals. For browsers the group key
 * is the browser and version strings concatenated.
 */
public interface ServiceLogsClientRepository extends CrudRepository<ServiceLogsClient, String> {

    /**
     * 每行: 浏览器, 浏览器版本, 次数
     */
    @Query(value = "select c.reqBrowser, c.reqBrowserVersion, sum(c.num) from ServiceLogsClient c"
            + " where c.requestTime between ?1 and ?2 group by c.reqBrowser, c.reqBrowserVersion order by sum(c.num) desc",
            countQuery = "select count(distinct concat(c.reqBrowser, c.reqBrowserVersion)) from ServiceLogsClient c"
            + " where c.requestTime between ?1 and ?2")
    Page<Object> getClient(Date start, Date end, Pageable pageable);

    /**
     * 每行: 操作系统, 次数
     */
    @Query(value = "select c.clientOS, sum(c.num) from ServiceLogsClient c where c.requestTime between ?1 and ?2"
            + " group by c.clientOS order by sum(c.num) desc",
            countQuery = "select count(distinct c.clientOS) from ServiceLogsClient c where c.requestTime between ?1 and ?2")
    Page<Object> getOSNum(Date start, Date end, Pageable pageable);

    /**
     * 每行: 平台, 次数
     */
    @Query(value = "select c.reqPlatform, sum(c.num) from ServiceLogsClient c where c.requestTime between ?1 and ?2"
            + " group by c.reqPlatform order by sum(c.num) desc",
            countQuery = "select count(distinct c.reqPlatform) from ServiceLogsClient c where c.requestTime between ?1 and ?2")
    Page<Object> getPlatformNum(Date start, Date end, Pageable pageable);
}
