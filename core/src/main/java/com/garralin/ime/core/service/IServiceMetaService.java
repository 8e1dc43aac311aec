/*
 * Contract for service metadata: lookup, existence check, save and delete by name. Typed lookups
 * narrow a stored service to one subclass, and a polymeric tile service is saved together with its
 * ordered datasets.
 */
package com.garralin.ime.core.service;

import com.garralin.ime.core.entity.Service;
import com.garralin.ime.core.entity.ServiceAnnotation;
import com.garralin.ime.core.entity.ServiceFunction;
import com.garralin.ime.core.entity.ServiceStreet;
import com.garralin.ime.core.entity.ServiceTile;
import com.garralin.ime.core.entity.ServiceTilePoly;

import java.util.List;

/**
 * 服务元数据; 按名称查询某类服务时, 名称不存在或类型不符返回 null
 */
public interface IServiceMetaService {

    Service getServiceByName(String name);

    boolean isServiceExist(String name);

    void saveService(Service service);

    void delete(String name);

    ServiceAnnotation getAnnotationService(String name);

    ServiceFunction getFunctionService(String name);

    ServiceStreet getStreetService(String name);

    ServiceTile getTileService(String name);

    /**
     * 倾斜模型(3D Tiles)瓦片服务
     */
    ServiceTile getTile3dService(String name);

    /**
     * 地形瓦片服务
     */
    ServiceTile getTileTerrainService(String name);

    /**
     * Returns the dataset rows that belong to the polymeric tile service with the given name.
     */
    List<ServiceTilePoly> getTilePolyList(String serviceName);

    /**
     * 保存聚合瓦片服务及其数据集
     */
    void saveTilePoly(ServiceTile service, List<ServiceTilePoly> polys);
}
