/*
 * Ranks referrer domains and service names by how often they were referenced within an inclusive
 * time window, summing per-second counts and paging the results highest first.
 */
package com.garralin.ime.core.dao;

import com.garralin.ime.core.entity.ServiceLogsDomainName;

import java.util.Date;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 * Rows are Object[] pairs of a name and its summed count. The count queries count distinct names.
 * Example: a domain logged with num 3 and num 5 in the window yields one row with 8.
 */
public interface ServiceLogsDNRepository extends CrudRepository<ServiceLogsDomainName, String> {

    /**
     * 每行: 引用来源, 次数, 次数降序
     */
    @Query(value = "select d.domainName, sum(d.num) from ServiceLogsDomainName d where d.requestTime between ?1 and ?2"
            + " group by d.domainName order by sum(d.num) desc",
            countQuery = "select count(distinct d.domainName) from ServiceLogsDomainName d where d.requestTime between ?1 and ?2")
    Page<Object> getReferenceNum(Date start, Date end, Pageable pageable);

    /**
     * 每行: 服务名称, 被引用次数, 次数降序
     */
    @Query(value = "select d.serviceName, sum(d.num) from ServiceLogsDomainName d where d.requestTime between ?1 and ?2"
            + " group by d.serviceName order by sum(d.num) desc",
            countQuery = "select count(distinct d.serviceName) from ServiceLogsDomainName d where d.requestTime between ?1 and ?2")
    Page<Object> getServiceNum(Date start, Date end, Pageable pageable);
}
