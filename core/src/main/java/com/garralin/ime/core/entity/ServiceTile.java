/*
 * Tile service entity stored under discriminator tile, with its type preset by the constructor.
 * tileType holds which tile kind it serves. When polymeric is set, the datasets live as
 * ServiceTilePoly rows, and polyType chooses how their order is used.
 */
package com.garralin.ime.core.entity;

import com.garralin.ime.core.constants.ServiceType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * 瓦片服务(地形、注记、倾斜模型、模型); 聚合服务的数据集存于 ServiceTilePoly
 */
@Entity
@DiscriminatorValue("tile")
public class ServiceTile extends Service {

    /**
     * The typed tile lookups in ServiceMetaServiceImpl compare this value against TileType names.
     */
    private String tileType;

    private boolean polymeric;

    private String polyType;

    public ServiceTile() {
        setType(ServiceType.Tile.value);
    }

    public String getTileType() {
        return tileType;
    }

    public void setTileType(String tileType) {
        this.tileType = tileType;
    }

    public boolean isPolymeric() {
        return polymeric;
    }

    public void setPolymeric(boolean polymeric) {
        this.polymeric = polymeric;
    }

    public String getPolyType() {
        return polyType;
    }

    public void setPolyType(String polyType) {
        this.polyType = polyType;
    }
}
