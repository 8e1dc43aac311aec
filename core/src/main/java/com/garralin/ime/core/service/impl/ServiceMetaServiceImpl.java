/*
 * Repository-backed implementation of service metadata. Every name lookup goes through
 * serviceDao.findByName, and the typed getters narrow the result with a class check. The 3D and
 * terrain getters additionally filter on the stored tileType. Polymeric tile services are saved in
 * one transaction together with their dataset rows in polyDao.
 */
package com.garralin.ime.core.service.impl;

import com.garralin.ime.core.constants.TileType;
import com.garralin.ime.core.dao.ServiceRepository;
import com.garralin.ime.core.dao.ServiceTilePolyRepository;
import com.garralin.ime.core.entity.Service;
import com.garralin.ime.core.entity.ServiceAnnotation;
import com.garralin.ime.core.entity.ServiceFunction;
import com.garralin.ime.core.entity.ServiceStreet;
import com.garralin.ime.core.entity.ServiceTile;
import com.garralin.ime.core.entity.ServiceTilePoly;
import com.garralin.ime.core.service.IServiceMetaService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.transaction.annotation.Transactional;

@org.springframework.stereotype.Service
public class ServiceMetaServiceImpl implements IServiceMetaService {

    @Resource
    private ServiceRepository serviceDao;

    @Resource
    private ServiceTilePolyRepository polyDao;

    @Override
    public Service getServiceByName(String name) {
        return serviceDao.findByName(name);
    }

    @Override
    public boolean isServiceExist(String name) {
        return serviceDao.existsByName(name);
    }

    @Override
    public void saveService(Service service) {
        // 保存后回写 id, 调用方继续使用同一个对象
        service.setId(serviceDao.save(service).getId());
    }

    @Override
    public void delete(String name) {
        serviceDao.deleteByName(name);
    }

    @Override
    public ServiceAnnotation getAnnotationService(String name) {
        return get(name, ServiceAnnotation.class);
    }

    @Override
    public ServiceFunction getFunctionService(String name) {
        return get(name, ServiceFunction.class);
    }

    @Override
    public ServiceStreet getStreetService(String name) {
        return get(name, ServiceStreet.class);
    }

    @Override
    public ServiceTile getTileService(String name) {
        return get(name, ServiceTile.class);
    }

    @Override
    public ServiceTile getTile3dService(String name) {
        return getTileService(name, TileType.Tiles3);
    }

    @Override
    public ServiceTile getTileTerrainService(String name) {
        return getTileService(name, TileType.Terrain);
    }

    @Override
    public List<ServiceTilePoly> getTilePolyList(String serviceName) {
        return polyDao.findByServiceName(serviceName);
    }

    @Override
    @Transactional
    public void saveTilePoly(ServiceTile service, List<ServiceTilePoly> polys) {
        // The service is saved first so it has an id before the dataset rows reference it; a
        // runtime exception while saving the rows rolls back the transaction.
        saveService(service);
        // Links every row to this service; saveAll stores them in list order, which is the order
        // that sets their priority.
        polys.forEach(p -> p.setServiceTile(service));
        polyDao.saveAll(polys);
    }

    private ServiceTile getTileService(String name, TileType tileType) {
        ServiceTile tile = getTileService(name);
        // Returns the tile only when its stored tileType equals the enum's name; a missing
        // service, a non-tile service or a null tileType all give null.
        return tile != null && tileType.name.equals(tile.getTileType()) ? tile : null;
    }

    private <T extends Service> T get(String name, Class<T> type) {
        Service service = serviceDao.findByName(name);
        // isInstance is false for null, so a missing name and a service of another subclass both
        // yield null instead of a ClassCastException.
        return type.isInstance(service) ? type.cast(service) : null;
    }
}
