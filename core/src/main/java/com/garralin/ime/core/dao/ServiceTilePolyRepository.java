/*
 * Reads and deletes the polygon rows attached to a tile service.
 */
package com.garralin.ime.core.dao;

import com.garralin.ime.core.entity.ServiceTilePoly;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ServiceTilePolyRepository extends CrudRepository<ServiceTilePoly, Long> {

    /**
     * Matches on the name of the parent reached through serviceTile, with polygons ordered by id.
     */
    @Query("select p from ServiceTilePoly p where p.serviceTile.name = ?1 order by p.id")
    List<ServiceTilePoly> findByServiceName(String serviceName);

    /**
     * Native delete on the foreign-key column. It takes the service id, not the name, and returns
     * the deleted row count.
     */
    @Transactional
    @Modifying
    @Query(value = "delete from TB_SERVICE_TILE_POLY where SERVICE_TILE_ID = ?1", nativeQuery = true)
    int deleteByServiceID(String serviceId);
}
