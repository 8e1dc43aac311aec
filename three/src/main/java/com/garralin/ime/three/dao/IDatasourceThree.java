package com.garralin.ime.three.dao;

import com.garralin.ime.core.entity.DataSource;
import com.garralin.ime.three.domain.Tile;
import com.garralin.ime.three.domain.TileInfo;

import java.util.List;

/**
 *  数据源接口
 */
public interface IDatasourceThree  {

    //检查连接字符串是否有效
    void checkConnectionString(DataSource ds);

    //检查数据集是否有效
    void checkDataset(DataSource ds, String datasetName);

    //开启连接池
    void startConnectionPool(DataSource ds);

    //销毁连接池
    void destroyConnectionPool();

    //获取dao
    Object getDaoObject(DataSource ds);

    //获取数据集列表
    List<TileInfo> getDatasets(DataSource ds);

    //获取一个数据集
    TileInfo getDataset(DataSource ds, String datasetName);

    //获取一个瓦片,如果没有,为null
    Tile getTile(DataSource ds, String datasetName, String key);


    //保存配置
    void saveConfig(DataSource ds, String datasetName, String json);
}
