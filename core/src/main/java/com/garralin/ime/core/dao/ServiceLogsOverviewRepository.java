/*
 * Read-only access to the one-row overview view through the CRUD methods.
 */
package com.garralin.ime.core.dao;

import com.garralin.ime.core.entity.ServiceLogsOverview;

import org.springframework.data.repository.CrudRepository;

public interface ServiceLogsOverviewRepository extends CrudRepository<ServiceLogsOverview, Integer> {
}
