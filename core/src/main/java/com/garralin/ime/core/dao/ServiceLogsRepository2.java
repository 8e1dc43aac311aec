/*
 * Counts a service's requests per day with native SQL, grouping on the timestamp formatted as a
 * day string.
 */
package com.garralin.ime.core.dao;

import com.garralin.ime.core.entity.ServiceLogs;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;

/**
 * Native because FORMATDATETIME is a database function, not JPQL. Rows are day string and summed
 * concurr, and with no order by they come in no set order.
 */
public interface ServiceLogsRepository2 extends Repository<ServiceLogs, String> {

    /**
     * 按天(yyyy-MM-dd)统计某服务自某时刻起的请求数, 每行: 日期, 请求数
     */
    @Query(value = "select FORMATDATETIME(REQUEST_DATE_TIME, 'yyyy-MM-dd') as DAY_STR, sum(CONCURR)"
            + " from TB_SERVICE_LOGS where SERVICE_NAME = ?1 and REQUEST_DATE_TIME >= ?2 group by DAY_STR",
            nativeQuery = true)
    List<Object> getQPSGroupByDay(String serviceName, Date from);

    /**
     * Takes epoch milliseconds and wraps them in a Date.
     */
    default List<Object> getQPSGroupByDay(String serviceName, long timeStamp) {
        return getQPSGroupByDay(serviceName, new Date(timeStamp));
    }
}
