/*
 * Reads street-view dataset records, panorama metadata and image tiles from MongoDB, keeping one
 * client and one MongoTemplate per connection string in two concurrent maps. Every query method
 * goes through getDaoObject, which opens the connection on first use and reuses it later, so
 * callers need no separate start step. Dataset records come from TBSTREET_META, while metadata and
 * tiles live in collections named after the dataset plus _METADATA or _TILE.
 */
package com.garralin.ime.street.dao;

import cn.hutool.core.lang.Assert;
import cn.hutool.json.JSONUtil;

import com.garralin.ime.core.entity.DataSource;
import com.garralin.ime.core.support.mongo.MongoUtil;
import com.garralin.ime.street.domain.DatasetInfo;
import com.garralin.ime.street.domain.Linkinfo;
import com.garralin.ime.street.domain.StreetMeta;
import com.garralin.ime.street.domain.StreetTile;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoClient;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service("DatasourceStreetMongo")
public class DatasourceStreetMongo {

    /**
     * Keyed by connection params alone; user and password are not part of the key, so the first
     * client built for a key is reused by later data sources with the same params.
     */
    private final ConcurrentHashMap<String, MongoClient> mongoConnections;
    /**
     * A key present here means the template for that connection is ready and startConnectionPool
     * returns at once.
     */
    private final ConcurrentHashMap<String, MongoTemplate> mongoServers;

    public DatasourceStreetMongo() {
        mongoConnections = new ConcurrentHashMap<>();
        mongoServers = new ConcurrentHashMap<>();
    }

    @PreDestroy
    public void destroyConnectionPool() {
        // Closes each client before clearing both maps, so a later getDaoObject call builds fresh
        // connections.
        for (String ms:this.mongoConnections.keySet()){
            this.mongoConnections.get(ms).close();
        }
        this.mongoConnections.clear();
        this.mongoServers.clear();
    }

    public void checkConnectionString(DataSource ds)  {
        //判断是否可以连接
        MongoUtil.check(ds.getConnParams(), ds.getUser(), ds.getPwd(), "TBTILE_META");
    }

    /**
     * Throws through the hutool assertion when TBSTREET_META holds no record whose F_Dataset
     * matches; otherwise returns quietly.
     */
    public void checkDataset(DataSource ds, String datasetName) {
        //判断数据集是否存在
        MongoTemplate mongoTemplate = this.getDaoObject(ds);
        Query query = new Query(Criteria.where("F_Dataset").is(datasetName));
        DatasetInfo meta = mongoTemplate.findOne(query, DatasetInfo.class, "TBSTREET_META");
        Assert.notNull(meta, "数据源"+ds.getConnParams()+"中的数据集不存在或不是有效的数据集" + datasetName);
    }

    public boolean startConnectionPool(DataSource ds) {
        try {
            String key = ds.getConnParams();
            // Returns true or throws: any failure while connecting is rethrown as a
            // RuntimeException naming the connection params.
            if (this.mongoServers.containsKey(key)) {
                return true;
            }
            //创建mongo客户端，保存至mongoConnections
            MongoClient mongoClient = this.mongoConnections.computeIfAbsent(key, k -> MongoUtil.connect(k, ds.getUser(), ds.getPwd()));
            //根据mongoClient创建MongoTemplate并保存
            MongoTemplate mongoTemplate = new MongoTemplate(mongoClient, MongoUtil.getDb(key));
            // Reads prefer secondaries and fall back to the primary when none is available.
            mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());//读写分离
            this.mongoServers.put(key, mongoTemplate);
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Mongo数据库无法连接" + ds.getConnParams(), e);
        }
    }


    public MongoTemplate getDaoObject(DataSource ds) {
        this.startConnectionPool(ds);
        return this.mongoServers.get(ds.getConnParams());
    }


    //获取数据集列表
    public List<DatasetInfo> getDatasets(DataSource ds) {
        MongoTemplate mongoTemplate = this.getDaoObject(ds);
        return mongoTemplate.findAll(DatasetInfo.class, "TBSTREET_META");
    }

    //获取数据集信息
    public DatasetInfo getDataset(DataSource ds, String datasetName) {
        MongoTemplate mongoTemplate = this.getDaoObject(ds);
        Query query = new Query(Criteria.where("F_Dataset").is(datasetName));
        return mongoTemplate.findOne(query, DatasetInfo.class, "TBSTREET_META");
    }

    //获取最接近的瓦片信息
    public StreetMeta getNearest(DataSource ds, String datasetName, double lng, double lat) {
        MongoTemplate mongoTemplate = this.getDaoObject(ds);
        // Searches a box of ±0.01 degrees, e.g. lng 116.40, lat 39.90 covers 116.39–116.41 and
        // 39.89–39.91; with no panorama inside the box the result is null, even if one lies just
        // outside.
        double smallLng=lng-0.01;
        double smallLat=lat-0.01;
        double largeLng=lng+0.01;
        double largeLat=lat+0.01;
        Query query = new Query(Criteria.where("f_lng").gte(smallLng).lte(largeLng).
                            and("f_lat").gte(smallLat).lte(largeLat));
        List<StreetMeta> list = mongoTemplate.find(query, StreetMeta.class, datasetName+"_METADATA");
        StreetMeta meta=getNearestPoint(list, lng, lat);
        if (meta==null) return null;
        // Links are stored as a JSON string and are parsed into Linkinfo objects only when
        // non-blank.
        if (StringUtils.isNotBlank(meta.getLinksString())){
            meta.setLinks(JSONUtil.toList(meta.getLinksString(), Linkinfo.class));
        }
        return meta;
    }

    /**
     * Bubble-sorts the given list in place by distance and returns its first element, so the
     * caller's list is reordered; a pass with no swaps ends early, and an empty list yields null.
     */
    public StreetMeta getNearestPoint(List<StreetMeta> list,double lng,double lat){

        if(list.size()>0){
            for(int i=0;i<list.size()-1;i++){
                boolean flag=false;//本轮无交换则已有序，提前结束
                for(int j=0;j<list.size()-1-i;j++){
                    double dis = distance(list.get(j),lng,lat);
                    double nextDis= distance(list.get(j+1),lng,lat);
                    if(dis>nextDis){
                        StreetMeta tempMeta=list.get(j);
                        list.set(j, list.get(j+1));
                        list.set(j+1, tempMeta);
                        flag=true;
                    }
                }
                if(flag==false)break;
            }
            return list.get(0);
        }

       return null;
    }

    public double distance(StreetMeta meta, double lng, double lat){
        double metaLat=meta.getLat();
        double metaLng=meta.getLng();
        // Plain Euclidean distance in degrees with no latitude scaling; e.g. offsets of 0.003 and
        // 0.004 give 0.005.
        return Math.sqrt((metaLng-lng)*(metaLng-lng)+(metaLat-lat)*(metaLat-lat));
    }

    //获取瓦片信息
    public StreetMeta getMeta(DataSource ds, String datasetName, String panoid) {
        MongoTemplate mongoTemplate = this.getDaoObject(ds);
        Query query = new Query(Criteria.where("f_panoid").is(panoid));
        StreetMeta meta = mongoTemplate.findOne(query, StreetMeta.class, datasetName+"_METADATA");
        if (meta==null) return null;
        if (StringUtils.isNotBlank(meta.getLinksString())) {
            meta.setLinks(JSONUtil.toList(meta.getLinksString(), Linkinfo.class));
        }
        return meta;
    }

    //获取瓦片内容
    public StreetTile getTile(DataSource ds,String datasetName, String panoid, int x, int y) {
        MongoTemplate mongoTemplate = this.getDaoObject(ds);
        Query query = new Query(Criteria.where("f_panoid").is(panoid).and("f_x").is(x).and("f_y").is(y));
        // At most one match is fetched, so any count other than one, in practice zero, returns
        // null.
        query=query.limit(1);
        List<StreetTile> list = mongoTemplate.find(query, StreetTile.class, datasetName+"_TILE");
        if (list==null||list.size()!=1) return null;
        // The type is taken from the bytes, not from storage: the first eight bytes read as a
        // big-endian long are compared with a fixed value, png on a match and jpg otherwise.
        StreetTile tile=list.get(0);
        //判断数据是png还是jpg
        if (ByteBuffer.wrap(Arrays.copyOfRange(tile.getData(), 0, 8)).getLong()==-8552249625308161526L)
            tile.setType("png");
        else
            tile.setType("jpg");
        return tile;
    }

}
