/*
 * Looks up data sources by id and persists new or changed ones.
 */
package com.garralin.ime.core.service;

import com.garralin.ime.core.entity.DataSource;

public interface IDataSourceService {

    DataSource findById(String id);

    DataSource save(DataSource dataSource);
}
