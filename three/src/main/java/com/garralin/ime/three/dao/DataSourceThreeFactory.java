/*
 * Routes each dimension-3 data source to the DAO that matches its storage type, then forwards the
 * call to that DAO. Each public method makes the same lookup and then one forwarding call, so all
 * state, such as connection caches, lives in the two injected DAO beans. Any data source whose
 * category is not 3 fails the lookup with an IllegalStateException before the DAO is reached.
 */
package com.garralin.ime.three.dao;

import com.garralin.ime.core.constants.DatasourceType;
import com.garralin.ime.core.entity.DataSource;
import com.garralin.ime.core.exception.UnavailableDatasourceException;
import com.garralin.ime.three.domain.Tile;
import com.garralin.ime.three.domain.TileInfo;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class DataSourceThreeFactory {

    @Resource(name = "DatasourceThreeMongo")
    DatasourceThreeMongo mongo;

    @Resource(name = "DatasourceThreeMbtiles")
    DatasourceThreeMbtiles threeMbtiles;

    /**
     * Wraps any failure, including the category assertion and an unsupported type, in
     * UnavailableDatasourceException, so callers get one checked type.
     */
    public void checkValid(DataSource ds) throws UnavailableDatasourceException {
        try {
            IDatasourceThree dt = getDatasourceDao(ds);
            dt.checkConnectionString(ds);
        } catch (Exception e) {
            throw new UnavailableDatasourceException(e);
        }
    }

    public void checkDatasetValid(DataSource ds, String datasetName) {
        IDatasourceThree dt = getDatasourceDao(ds);
        dt.checkDataset(ds, datasetName);
    }

    public void startConnectionPool(DataSource ds) {
        IDatasourceThree dt = getDatasourceDao(ds);
        dt.startConnectionPool(ds);
    }

    public List<TileInfo> getDatasets(DataSource ds) {
        IDatasourceThree dt = getDatasourceDao(ds);
        return dt.getDatasets(ds);
    }

    public TileInfo getDataset(DataSource ds, String datasetName) {
        IDatasourceThree dt = getDatasourceDao(ds);
        return dt.getDataset(ds, datasetName);
    }

    public Tile getTile(DataSource ds, String datasetName, String key) {
        IDatasourceThree dt = getDatasourceDao(ds);
        return dt.getTile(ds, datasetName, key);
    }

    public void saveConfig(DataSource ds, String datasetName, String configJson) {
        IDatasourceThree dt = getDatasourceDao(ds);
        dt.saveConfig(ds, datasetName, configJson);
    }

    /**
     * Every public method calls this first. It asserts the category, converts the numeric type
     * through DatasourceType.fromValue, and returns the MongoDB or MBTiles DAO. Any other enum
     * value throws a RuntimeException.
     */
    private IDatasourceThree getDatasourceDao(DataSource ds) {
        Assert.state(ds.getCate() == 3, "数据源错误");
        DatasourceType datasourceType = DatasourceType.fromValue(ds.getType());
        switch (datasourceType) {
            case MONGODB:
                return mongo;
            case MBTILES:
                return threeMbtiles;
            default:
                throw new RuntimeException("不支持的数据源存储 : " + datasourceType.name);
        }
    }
}
