package com.garralin.ime.street.service;

import com.garralin.ime.core.entity.ServiceStreet;
import com.garralin.ime.street.domain.StreetConfig;
import com.garralin.ime.street.domain.StreetMeta;
import com.garralin.ime.street.domain.StreetTile;

import java.util.List;

/**
 * Street services are addressed by name. Publishing rejects a name that already exists. Updating
 * replaces the stored service and keeps the old value for any blank argument. Metadata, tile and
 * nearest lookups throw ServiceNotExistException for an unknown name. Publish and update both save
 * the record and then start it.
 */
public interface IStreetService {

    /**
     * 发布街景Service
     *
     * @param serviceName
     * @param alias
     * @param datasource
     * @param datasetName
     * @param description
     * @return
     */
    ServiceStreet publish(String serviceName, String alias, String datasource, String datasetName, String description);

    /**
     * 启动Street服务
     *
     * @param service
     */
    void start(ServiceStreet service);

    /**
     * 停止Street服务
     *
     * @param service
     */
    void stop(ServiceStreet service);

    /**
     * 删除Street服务
     *
     * @param service
     */
    void delete(ServiceStreet service);

    /**
     * 获取全景信息
     *
     * @param serviceName
     * @param panoid
     * @return
     */
    StreetMeta getMeta(String serviceName, String panoid);

    /**
     * 获取全景瓦片
     *
     * @param serviceName
     * @param panoid
     * @param x
     * @param y
     * @return
     */
    StreetTile getTile(String serviceName, String panoid, int x, int y);

    /**
     * 查找最近全景信息
     *
     * @param serviceName
     * @param lng
     * @param lat
     * @return
     */
    StreetMeta getNearest(String serviceName, double lng, double lat);

    /**
     * 获取街景服务参数配置列表
     *
     * @param service
     * @return
     */
    List<StreetConfig> getServiceConfig(ServiceStreet service);

    /**
     * 更新街景服务
     *
     * @param serviceName
     * @param alias
     * @param datasource
     * @param datasetName
     * @param description
     * @return
     */
    ServiceStreet update(String serviceName, String alias, String datasource, String datasetName, String description);
}
