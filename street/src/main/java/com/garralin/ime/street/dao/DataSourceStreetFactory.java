/*
 * Checks street data sources and reads their datasets, metadata and tiles by handing each
 * DataSource on to the Mongo layer, which opens or reuses a cached connection per
 * connection-parameter string.
 */
package com.garralin.ime.street.dao;

import com.garralin.ime.core.entity.DataSource;
import com.garralin.ime.core.exception.UnavailableDatasourceException;
import com.garralin.ime.street.domain.DatasetInfo;
import com.garralin.ime.street.domain.StreetMeta;
import com.garralin.ime.street.domain.StreetTile;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * Thin layer that forwards every call to the Mongo-backed bean registered as
 * "DatasourceStreetMongo".
 */
@Service
public class DataSourceStreetFactory {

    @Resource(name = "DatasourceStreetMongo")
    DatasourceStreetMongo mongo;


    /**
     * Any failure from the connection check, checked or not, is rethrown as
     * UnavailableDatasourceException.
     */
    public void checkValid(DataSource ds) throws UnavailableDatasourceException {
        try {
            mongo.checkConnectionString(ds);
        } catch (Exception e) {
            throw new UnavailableDatasourceException(e);
        }
    }

    /**
     * Throws IllegalArgumentException when the dataset has no entry in TBSTREET_META.
     */
    public void checkDatasetValid(DataSource ds, String datasetName) {
         mongo.checkDataset(ds,datasetName);
    }

    public boolean startConnectionPool(DataSource ds)  {
        // Never returns false: it either returns true or throws a RuntimeException that names the
        // connection parameters.
        return mongo.startConnectionPool(ds);
    }

    public List<DatasetInfo> getDatasets(DataSource ds) {
        return mongo.getDatasets(ds);
    }

    public DatasetInfo getDataset(DataSource ds, String dataset) {
        return mongo.getDataset(ds,dataset);
    }

    public StreetMeta getMeta(DataSource ds, String datasetName, String panoid) {
        // Returns null when no record with that panoid exists in the dataset's _METADATA
        // collection.
        return mongo.getMeta(ds,datasetName,panoid);
    }

    public StreetTile getTile(DataSource ds, String datasetName, String panoid, int x, int y) {
        // Returns null when no tile matches panoid, x and y; otherwise the tile's type is set to
        // png or jpg from its first eight bytes.
        return mongo.getTile(ds,datasetName,panoid,x,y);
    }

    public StreetMeta getNearest(DataSource ds, String datasetName, double lng, double lat) {
        // Only points within 0.01 degrees on each axis are considered, so this returns null when
        // none lie that close.
        return mongo.getNearest(ds,datasetName,lng,lat);
    }
}
