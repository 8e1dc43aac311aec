/*
 * Spring service that reads and writes DataSource entities through the repository.
 */
package com.garralin.ime.core.service.impl;

import com.garralin.ime.core.dao.DataSourceRepository;
import com.garralin.ime.core.entity.DataSource;
import com.garralin.ime.core.service.IDataSourceService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DataSourceServiceImpl implements IDataSourceService {

    @Resource
    private DataSourceRepository dataSourceDao;

    @Override
    public DataSource findById(String id) {
        // A null id short-circuits to null, since Spring Data findById rejects a null id with
        // IllegalArgumentException; an unknown id also yields null.
        return id == null ? null : dataSourceDao.findById(id).orElse(null);
    }

    @Override
    public DataSource save(DataSource dataSource) {
        return dataSourceDao.save(dataSource);
    }
}
