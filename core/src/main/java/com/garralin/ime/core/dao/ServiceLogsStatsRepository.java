/*
 * Reads the per-service statistics view by type code, by name, or as all rows paged.
 */
package com.garralin.ime.core.dao;

import com.garralin.ime.core.entity.ServiceLogsStats;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 * JpaSpecificationExecutor adds criteria-based finds with paging, alongside the fixed queries.
 */
public interface ServiceLogsStatsRepository extends CrudRepository<ServiceLogsStats, String>,
        JpaSpecificationExecutor<ServiceLogsStats> {

    @Query("select s from ServiceLogsStats s where s.serviceTypeValue = ?1")
    List<ServiceLogsStats> getStatsInfoByServiceType(int serviceType);

    /**
     * Returns null when no row matches. Spring Data throws if more than one row carries the name.
     */
    @Query("select s from ServiceLogsStats s where s.serviceName = ?1")
    ServiceLogsStats getStatsInfoByName(String serviceName);

    @Query("select s from ServiceLogsStats s")
    Page<ServiceLogsStats> getAllStatsInfo(Pageable pageable);
}
