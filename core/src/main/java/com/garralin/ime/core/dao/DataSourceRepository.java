/*
 * Spring Data CRUD repository for data sources keyed by their string id.
 */
package com.garralin.ime.core.dao;

import com.garralin.ime.core.entity.DataSource;

import org.springframework.data.repository.CrudRepository;

public interface DataSourceRepository extends CrudRepository<DataSource, String> {
}
