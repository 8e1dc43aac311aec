/*
 * Serves tile datasets stored in MongoDB, holding one client and one template per connection
 * string in two concurrent maps. Every query method goes through getDaoObject, which first calls
 * startConnectionPool, so connections open lazily on first use; destroyConnectionPool closes the
 * clients and empties both maps at shutdown. Dataset metadata is read from the TBTILE_META
 * collection and turned into TileInfo objects: level scales are parsed from a JSON array and kept
 * only for levels named in a comma list. Tiles and the saved config live in a collection named
 * after the dataset and are matched on their "key" field.
 */
package com.garralin.ime.three.dao;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.garralin.ime.core.constants.TileType;
import com.garralin.ime.core.entity.DataSource;
import com.garralin.ime.core.support.mongo.MongoUtil;
import com.garralin.ime.three.domain.TerrainTag;
import com.garralin.ime.three.domain.Tile;
import com.garralin.ime.three.domain.TileInfo;
import com.garralin.ime.three.domain.TileMeta;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * MongoDB数据源实现
 */
@Service("DatasourceThreeMongo")
public class DatasourceThreeMongo implements IDatasourceThree {
    Logger logger = LoggerFactory.getLogger(DatasourceThreeMongo.class);
    /**
     * Clients keyed by the raw connection string; this map owns them, and they are closed only in
     * destroyConnectionPool.
     */
    private final ConcurrentHashMap<String, MongoClient> mongoConnections = new ConcurrentHashMap<>();
    /**
     * Templates keyed the same way; a key being present here is the test startConnectionPool uses
     * to skip setup.
     */
    private final ConcurrentHashMap<String, MongoTemplate> mongoServers = new ConcurrentHashMap<>();


    /**
     * 删除连接池
     */
    @Override
    @PreDestroy
    public void destroyConnectionPool() {
        for (String ms : mongoConnections.keySet()) {
            mongoConnections.get(ms).close();
        }
        // Both maps are emptied after closing, so a later getDaoObject call connects from scratch
        // instead of finding a closed client.
        mongoConnections.clear();
        mongoServers.clear();
    }


    /**
     * 检查数据源连接字符串是否有效
     *
     * @param ds
     */
    @Override
    public void checkConnectionString(DataSource ds) {
        // Passes the metadata collection name along with the credentials; what counts as valid is
        // decided inside MongoUtil.check.
        MongoUtil.check(ds.getConnParams(), ds.getUser(), ds.getPwd(), "TBTILE_META");
    }

    /**
     * 检查数据源配置是否有效
     *
     * @param ds
     */
    @Override
    public void checkDataset(DataSource ds, String datasetName) {
        MongoTemplate mongoTemplate = getDaoObject(ds);
        // Assert.state throws IllegalStateException with this message when the collection is
        // absent, so a missing dataset surfaces as an exception, not a return value.
        Assert.state(mongoTemplate.collectionExists(datasetName), "数据源" + ds.getConnParams() + "中的数据集不存在或不是有效的数据集" + datasetName);
    }

    /**
     * 缓存连接池
     *
     * @param ds
     */
    @Override
    public void startConnectionPool(DataSource ds) {
        try {
            String key = ds.getConnParams();
            if (mongoServers.containsKey(key)) {
                return;
            } else {
                // A client can exist without a template if building the template failed earlier.
                // It is reused here rather than connecting again, and computeIfAbsent keeps one
                // client when first calls race.
                MongoClient mongoClient = mongoConnections.computeIfAbsent(key, k -> MongoUtil.connect(k, ds.getUser(), ds.getPwd()));
                // The database name is taken from the same connection string through
                // MongoUtil.getDb.
                MongoTemplate mongoTemplate = new MongoTemplate(mongoClient, MongoUtil.getDb(key));
                // Reads prefer secondaries, so on a replica set a read made right after saveConfig
                // may not yet see the new document.
                mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
                mongoServers.put(key, mongoTemplate);
            }
        } catch (Exception e) {
            // Any failure, from connecting or from building the template, is rethrown unchecked
            // with the connection string in the message.
            throw new RuntimeException("Mongo数据库无法连接" + ds.getConnParams(), e);
        }
    }


    /**
     * 获取数据源的dao
     *
     * @param ds
     * @return
     */
    @Override
    public MongoTemplate getDaoObject(DataSource ds) {
        startConnectionPool(ds);
        // startConnectionPool has either found or stored a template for this key, or has thrown,
        // before this lookup runs.
        return mongoServers.get(ds.getConnParams());
    }

    /**
     * 获取数据集列表
     *
     * @param ds
     * @return
     */
    @Override
    public List<TileInfo> getDatasets(DataSource ds) {
        MongoTemplate mongoTemplate = getDaoObject(ds);
        List<TileMeta> metas = mongoTemplate.findAll(TileMeta.class, "TBTILE_META");
        List<TileInfo> results = new ArrayList<>();
        for (TileMeta meta : metas) {
            // Unknown or missing type names fall back to TileRaster, and the switch has no
            // TileRaster case, so such records add nothing to the result.
            TileType type = TileType.fromName(meta.getTileType(), TileType.TileRaster);
            TileInfo info = new TileInfo();
            info.setTileType(type.name);
            switch (type) {
                case Terrain:
                case Annotation:
                    // continue here skips to the next metadata record, so incomplete terrain or
                    // annotation entries are left out of the list.
                    if (StringUtils.isBlank(meta.getLodinfos()) || StringUtils.isBlank(meta.getLevels())) {
                        continue;
                    }
                    info.setOriginX(meta.getOriginX());
                    info.setOriginY(meta.getOriginY());
                    info.setWidth(meta.getWidth());
                    info.setHeight(meta.getHeight());
                    info.setWkid(meta.getWkid());
                    info.setWkt(meta.getWkt());
                    info.setXmin(meta.getXmin());
                    info.setYmin(meta.getYmin());
                    info.setXmax(meta.getXmax());
                    info.setYmax(meta.getYmax());
                    info.setName(meta.getName());
                    info.setDataType(meta.getDataType());
                    // Levels are compared as text, so with levels "0,1,2" only lodinfo entries
                    // whose LevelID is exactly "0", "1" or "2" contribute scales; "01" would not
                    // match.
                    List<String> levels = Arrays.asList(StringUtils.split(meta.getLevels(), ","));
                    JSONArray jsonArray = JSONUtil.parseArray(meta.getLodinfos());
                    for (Object o : jsonArray) {
                        JSONObject jsonObject = JSONUtil.parseObj(o);
                        String level = jsonObject.getStr("LevelID");
                        // getDouble returns a boxed value, so a missing Scale or Resolution fails
                        // on unboxing and the exception leaves this method uncaught.
                        double scale = jsonObject.getDouble("Scale");
                        double resolution = jsonObject.getDouble("Resolution");
                        if (levels.contains(level)) {
                            info.addScale(level, scale, resolution);
                        }
                    }
                    // Scales end up in descending natural order of their entries, whatever order
                    // the lodinfos array used.
                    info.getScales().sort(Collections.reverseOrder());
                    if (StringUtils.isNotBlank(meta.getTags())) {
                        info.setTag(JSONUtil.toBean(meta.getTags(), TerrainTag.class));
                    }
                    results.add(info);
                    break;
                // 3D tiles records carry only their type and name.
                case Tiles3:
                    info.setName(meta.getName());
                    results.add(info);
                    break;
            }

        }
        return results;
    }


    /**
     * Looks up one record by F_TableName. Unlike getDatasets, an incomplete terrain or annotation
     * record, or an unknown type, still yields a TileInfo with only its type set; any exception is
     * logged and turned into null.
     */
    @Override
    public TileInfo getDataset(DataSource ds, String datasetName) {
        try {
            MongoTemplate mongoTemplate = getDaoObject(ds);
            Query query = new Query(Criteria.where("F_TableName").is(datasetName));
            TileMeta meta = mongoTemplate.findOne(query, TileMeta.class, "TBTILE_META");
            if (meta != null) {
                TileType type = TileType.fromName(meta.getTileType(), TileType.TileRaster);
                TileInfo info = new TileInfo();
                info.setTileType(type.name);
                switch (type) {
                    case Terrain:
                    case Annotation:
                        if (StringUtils.isBlank(meta.getLodinfos()) || StringUtils.isBlank(meta.getLevels())) {
                            // This break leaves the switch, not the method, so the partly filled
                            // info is still returned.
                            break;
                        }
                        info.setOriginX(meta.getOriginX());
                        info.setOriginY(meta.getOriginY());
                        info.setWidth(meta.getWidth());
                        info.setHeight(meta.getHeight());
                        info.setWkid(meta.getWkid());
                        info.setWkt(meta.getWkt());
                        info.setXmin(meta.getXmin());
                        info.setYmin(meta.getYmin());
                        info.setXmax(meta.getXmax());
                        info.setYmax(meta.getYmax());
                        info.setName(meta.getName());
                        info.setDataType(meta.getDataType());
                        List<String> levels = Arrays.asList(StringUtils.split(meta.getLevels(), ","));
                        if (levels.size() > 0) {
                            // Start and end come from the first and last entries as written, not
                            // from the minimum and maximum: "3,4,5" gives 3 and 5, while "5,3"
                            // gives 5 and 3. A non-numeric entry throws NumberFormatException,
                            // which ends in the catch below.
                            info.setStartLevel(Integer.parseInt(levels.get(0)));
                            info.setEndLevel(Integer.parseInt(levels.get(levels.size()-1)));
                        }
                        JSONArray jsonArray = JSONUtil.parseArray(meta.getLodinfos());
                        for (Object o : jsonArray) {
                            JSONObject jsonObject = JSONUtil.parseObj(o);
                            String level = jsonObject.getStr("LevelID");
                            double scale = jsonObject.getDouble("Scale");
                            double resolution = jsonObject.getDouble("Resolution");
                            if (levels.contains(level)) {
                                info.addScale(level, scale, resolution);
                            }
                        }
                        info.getScales().sort(Collections.reverseOrder());
                        if (StringUtils.isNotBlank(meta.getTags())) {
                            info.setTag(JSONUtil.toBean(meta.getTags(), TerrainTag.class));
                        }
                        break;
                    case Tiles3:
                        info.setName(meta.getName());
                        break;
                }
                return info;
            }
        } catch (Exception e) {
            // Callers see null both for a missing dataset and for a failed read.
            logger.error("获取MongoDB瓦片数据集信息出错", e);
        }
        return null;
    }

    /**
     * Returns null when no document in the dataset's collection has this key, as the interface
     * promises.
     */
    @Override
    public Tile getTile(DataSource ds, String datasetName, String key) {
        MongoTemplate mongoTemplate = getDaoObject(ds);
        Query query = new Query(Criteria.where("key").is(key)).limit(1);
        return mongoTemplate.findOne(query, Tile.class, datasetName);
    }

    /**
     * Stores the config as a tile under key "config.json", so getTile with that key reads it back;
     * the old document is removed before the new one is inserted, in two separate calls.
     */
    @Override
    public void saveConfig(DataSource ds, String datasetName, String configJson) {
        MongoTemplate mongoTemplate = getDaoObject(ds);
        String key = "config.json";
        Query query = new Query(Criteria.where("key").is(key)).limit(1);
        mongoTemplate.remove(query, Tile.class, datasetName);

        Tile tile = new Tile();
        tile.setKey(key);
        // UTF-8 bytes, so readers must decode with the same charset.
        tile.setData(configJson.getBytes(StandardCharsets.UTF_8));
        mongoTemplate.insert(tile, datasetName);
    }
}
