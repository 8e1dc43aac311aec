/*
 * Manages street-view services as stored records kept by the meta service. Publish and update
 * check the data source and dataset through the street factory, save a new record and then call
 * start, which opens a connection pool for the data source and saves the outcome as a status. Stop
 * and delete reset or remove the stored record. The metadata, tile and nearest lookups find a
 * record by service name and pass its data source and dataset name to the factory.
 */
package com.garralin.ime.street.service.impl;

import com.garralin.ime.core.entity.DataSource;
import com.garralin.ime.core.entity.ServiceStreet;
import com.garralin.ime.core.exception.ServiceDuplicatedException;
import com.garralin.ime.core.exception.ServiceNotExistException;
import com.garralin.ime.core.service.IDataSourceService;
import com.garralin.ime.core.service.IServiceMetaService;
import com.garralin.ime.street.dao.DataSourceStreetFactory;
import com.garralin.ime.street.domain.StreetConfig;
import com.garralin.ime.street.domain.StreetMeta;
import com.garralin.ime.street.domain.StreetTile;
import com.garralin.ime.street.service.IStreetService;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class StreetServiceImpl implements IStreetService {

    Logger logger = LoggerFactory.getLogger(StreetServiceImpl.class);

    @Resource
    IServiceMetaService metaService;

    @Resource
    DataSourceStreetFactory streetFactory;

    @Resource
    IDataSourceService dataSourceService;

    @Override
    public ServiceStreet publish(String serviceName, String alias, String datasource, String datasetName, String description) {
        // This check runs outside the try, so ServiceDuplicatedException reaches the caller as is;
        // every later failure, including a missing data source, is caught below and rethrown as a
        // generic RuntimeException.
        if (metaService.isServiceExist(serviceName)) {
            throw new ServiceDuplicatedException("名称为[" + serviceName + "]的服务已经存在");
        }
        try {
            DataSource source = dataSourceService.findById(datasource);
            if (source == null) {
                throw new RuntimeException("街景数据源不存在" + datasource);
            }
            // The dataset is checked before anything is saved, so an invalid dataset leaves no
            // stored record.
            streetFactory.checkDatasetValid(source, datasetName);

            ServiceStreet service = new ServiceStreet();
            service.setName(serviceName);
            service.setAlias(alias);
            service.setCreateTime(new Date());
            service.setDataSource(source);
            service.setDatasetName(datasetName);
            service.setStatus(0);
            service.setDescription(description);
            // The record is saved with status 0 first; start then saves it again with 1, or with 9
            // and the error text as description, so a failed start still leaves a stored record.
            metaService.saveService(service);
            start(service);

            logger.info("发布Street服务成功：{}", serviceName);
            return service;
        } catch (Exception e) {
            logger.error("发布Street服务失败：" + serviceName, e);
            throw new RuntimeException("发布街景服务失败", e);
        }
    }

    @Override
    @Transactional
    public ServiceStreet update(String serviceName, String alias, String datasource, String datasetName, String description) {
        // The name stays fixed, and each blank argument falls back to the old value:
        // update("roads", "", null, "", "new") keeps the old alias, dataset and data source and
        // only sets the description to "new".
        ServiceStreet old = metaService.getStreetService(serviceName);
        if (old == null) {
            throw new ServiceNotExistException(MessageFormat.format("指定服务[{0}]不存在.", serviceName));
        }

        if (StringUtils.isBlank(datasetName)) {
            datasetName = old.getDatasetName();
        }

        if (StringUtils.isBlank(alias)) {
            alias = old.getAlias();
        }

        if (StringUtils.isBlank(description)) {
            description = old.getDescription();
        }

        // The old record is deleted after the fallbacks are read, since delete (through stop)
        // clears its description. The transaction should undo this delete if a later step throws.
        delete(old);

        try {
            DataSource source = null;
            // A blank datasource id reuses the old DataSource object and skips the lookup and its
            // not-found error.
            if (StringUtils.isBlank(datasource)) {
                source = old.getDataSource();
            } else {
                source = dataSourceService.findById(datasource);
                if (source == null) {
                    throw new RuntimeException("街景数据源不存在" + datasource);
                }
            }

            streetFactory.checkDatasetValid(source, datasetName);

            // The rebuilt record gets a new create time rather than the old one.
            ServiceStreet service = new ServiceStreet();
            service.setName(serviceName);
            service.setAlias(alias);
            service.setCreateTime(new Date());
            service.setDataSource(source);
            service.setDatasetName(datasetName);
            service.setStatus(0);
            service.setDescription(description);
            metaService.saveService(service);
            start(service);

            logger.info("更新Street服务成功：{}", serviceName);
            return service;
        } catch (Exception e) {
            logger.error("更新Street服务失败：" + serviceName, e);
            throw new RuntimeException("更新街景服务失败", e);
        }
    }

    @Override
    public void start(ServiceStreet service) {
        try {
            // Assert.notNull throws IllegalArgumentException, which the catch below handles, so a
            // null data source also ends with status 9.
            Assert.notNull(service.getDataSource(), "数据源属性为空");
            streetFactory.startConnectionPool(service.getDataSource());
            service.setStatus(1);
            metaService.saveService(service);
        } catch (Exception e) {
            service.setStatus(9);
            service.setDescription(e.getMessage());
            metaService.saveService(service);
            // Only the message is passed on; the original exception is not attached as the cause.
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public void stop(ServiceStreet service) {
        // Only the stored status and description change; nothing is called on the street factory
        // here.
        service.setStatus(0);
        service.setDescription("");
        metaService.saveService(service);
    }

    @Override
    @Transactional
    public void delete(ServiceStreet service) {
        // stop saves the record before the meta service deletes it by name.
        stop(service);
        metaService.delete(service.getName());
    }

    @Override
    public StreetMeta getMeta(String serviceName, String panoid) {
        // getMeta, getTile and getNearest share this lookup; an unknown name is logged and thrown
        // as ServiceNotExistException before the factory is called.
        ServiceStreet s = metaService.getStreetService(serviceName);
        if (s == null) {
            String information = MessageFormat.format("指定服务[{0}]不存在.", serviceName);
            logger.error(information);
            throw new ServiceNotExistException(information);
        }
        return streetFactory.getMeta(s.getDataSource(), s.getDatasetName(), panoid);
    }

    @Override
    public StreetTile getTile(String serviceName, String panoid, int x, int y) {
        ServiceStreet s = metaService.getStreetService(serviceName);
        if (s == null) {
            String information = MessageFormat.format("指定服务[{0}]不存在.", serviceName);
            logger.error(information);
            throw new ServiceNotExistException(information);
        }
        // x and y are passed to the factory without range checks.
        return streetFactory.getTile(s.getDataSource(), s.getDatasetName(), panoid, x, y);

    }

    @Override
    public StreetMeta getNearest(String serviceName, double lng, double lat) {
        ServiceStreet s = metaService.getStreetService(serviceName);
        if (s == null) {
            String information = MessageFormat.format("指定服务[{0}]不存在.", serviceName);
            logger.error(information);
            throw new ServiceNotExistException(information);
        }
        return streetFactory.getNearest(s.getDataSource(), s.getDatasetName(), lng, lat);
    }

    @Override
    public List<StreetConfig> getServiceConfig(ServiceStreet service) {
        // The list always holds one entry built from the passed object's fields, without reading
        // the stored record again.
        StreetConfig s = new StreetConfig();
        s.setDataset(service.getDatasetName());
        s.setSource(service.getDataSource());
        return Collections.singletonList(s);
    }
}
