/*
 * Serves 3D tiles and their metadata from MBTiles files through Spring JdbcTemplate. Templates are
 * cached per connection string in a concurrent map. The cache is filled lazily by getDaoObject
 * through startConnectionPool and emptied at shutdown. Dataset info is read from the "metadata"
 * table's name/value rows. Tiles are found in two steps: the "map" table gives a tile_id for a
 * "row_column_zoom" key, and the "images" table gives that id's bytes. Each file holds exactly one
 * dataset, named by its "name" metadata row. Saving config is rejected.
 */
package com.garralin.ime.three.dao;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.garralin.ime.core.domain.DatabaseHelper;
import com.garralin.ime.three.domain.Tile;
import com.garralin.ime.three.domain.TileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service("DatasourceThreeMbtiles")
public class DatasourceThreeMbtiles implements IDatasourceThree {

    private static final String META_DATA = "metadata";
    private static final String MAP = "map";
    private static final String IMAGES = "images";
    Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Keyed by connection parameters. A data source gets an entry only after its metadata probe
     * succeeds.
     */
    private final ConcurrentHashMap<String, JdbcTemplate> map = new ConcurrentHashMap<>();

    /**
     * Errors while closing are swallowed so that every entry is visited before the cache is
     * cleared. A later call rebuilds entries on demand.
     */
    @Override
    @PreDestroy
    public void destroyConnectionPool() {

        for (String k : map.keySet()) {
            try {
                Objects.requireNonNull(map.get(k).getDataSource()).getConnection().close();
            } catch (Exception e) {
                // do nothing
            }
        }
        map.clear();
    }

    @Override
    public void checkConnectionString(com.garralin.ime.core.entity.DataSource ds) {
        try {
            getConnection(ds);
        } catch (Exception e) {
            throw new RuntimeException("mbtiles三维模型数据源连接出错:" + ds.getConnParams() + ". " + e.getMessage());
        }
    }

    /**
     * The probe on the metadata table makes a file without that table fail here, before it can be
     * cached.
     */
    private JdbcTemplate getConnection(com.garralin.ime.core.entity.DataSource ds) {
        JdbcTemplate jdbcTemplate = DatabaseHelper.jdbcTemplate(ds);
        jdbcTemplate.execute(String.format("select 1 from %s", META_DATA));
        return jdbcTemplate;
    }

    /**
     * Accepts either a path to a ".mbtiles" file or a directory. For a directory, it returns the
     * first matching file in listFiles order. A missing path, or a directory with no match,
     * throws.
     */
    private File getMbtiles(String connParams) {
        // connParams 存 mbtiles文件地址
        File file = new File(connParams);
        if (!file.exists()) {
            throw new RuntimeException("mbtiles连接参数有误 : " + connParams);
        }
        if (isMbtiles(file)) {
            return file;
        }
        //可以文件夹 只取第一个合理的mbtiles
        File[] subFiles = file.listFiles();
        assert subFiles != null;
        for (File f : subFiles) {
            if (isMbtiles(f)) {
                return f;
            }
        }
        throw new RuntimeException("mbtiles连接参数有误 : " + connParams);
    }

    private boolean isMbtiles(File file) {
        return file.isFile() && file.getName().toLowerCase().endsWith(".mbtiles");
    }

    @Override
    public void checkDataset(com.garralin.ime.core.entity.DataSource ds, String datasetName) {
        // Fails with IllegalStateException unless the name equals the file's "name" metadata
        // value.
        Assert.state(datasetName.equals(getDataSet(ds)), "数据集信息有误");
    }

    private String getDataSet(com.garralin.ime.core.entity.DataSource ds) {
        JdbcTemplate jdbcTemplate = getDaoObject(ds);
        // queryForMap throws unless exactly one "name" row exists. A null value becomes the string
        // "null".
        Map<String, Object> map = jdbcTemplate.queryForMap(String.format("select * from %s where name = 'name'", META_DATA));
        return String.valueOf(map.get("value"));
    }

    @Override
    public void startConnectionPool(com.garralin.ime.core.entity.DataSource ds) {
        try {
            // A failure is only logged and leaves no cache entry. getDaoObject then throws, and
            // the start is retried on each later call.
            map.put(ds.getConnParams(), getConnection(ds));
        } catch (Exception e) {
            //启动失败 暂不抛错
            logger.error(e.getMessage());
        }
    }

    /**
     * Lazily starts the source on a cache miss. The assertion fails when that start failed and
     * only logged an error.
     */
    @Override
    public JdbcTemplate getDaoObject(com.garralin.ime.core.entity.DataSource ds) {
        JdbcTemplate jdbcTemplate = map.get(ds.getConnParams());
        if (jdbcTemplate == null) {
            startConnectionPool(ds);
        }
        Assert.state(map.containsKey(ds.getConnParams()), "mbtiles数据源无法连接 : " + ds.getConnParams());
        return map.get(ds.getConnParams());
    }

    @Override
    public List<TileInfo> getDatasets(com.garralin.ime.core.entity.DataSource ds) {
        //mbtiles 只返回一个
        String dataSet = getDataSet(ds);
        return Collections.singletonList(getDataset(ds, dataSet));
    }

    @Override
    public TileInfo getDataset(com.garralin.ime.core.entity.DataSource ds, String datasetName) {
        // datasetName is not used. The metadata rows alone decide the result.
        JdbcTemplate jdbcTemplate = getDaoObject(ds);
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(String.format("select * from %s", META_DATA));
        TileInfo tileInfo = new TileInfo();
        List<Integer> levels = new ArrayList<>();
        StringBuilder lodInfos = new StringBuilder();
        maps.forEach(m -> {
            String name = String.valueOf(m.get("name"));
            String value = String.valueOf(m.get("value"));
            switch (name) {
                case "name": {
                    tileInfo.setName(value);
                    break;
                }
                case "tiletype": {
                    tileInfo.setTileType(value);
                    break;
                }
                case "type": {
                    tileInfo.setDataType(value);
                    break;
                }
                case "crs_wkid": {
                    tileInfo.setWkid(Integer.valueOf(value));
                    break;
                }
                case "tile_width": {
                    tileInfo.setWidth(Integer.parseInt(value));
                    break;
                }
                case "tile_height": {
                    tileInfo.setHeight(Integer.parseInt(value));
                    break;
                }
                case "crs_wkt": {
                    tileInfo.setWkt(value);
                    break;
                }
                // For example, "3,1,2" sorts to [1,2,3], giving start level 1 and end level 3. Any
                // non-numeric entry throws NumberFormatException.
                case "levels": {
                    String[] split = value.split(",");
                    levels.addAll(Arrays.stream(split).map(Integer::parseInt).sorted().collect(Collectors.toList()));
                    tileInfo.setStartLevel(levels.get(0));
                    tileInfo.setEndLevel(levels.get(levels.size() - 1));
                    break;
                }
                // Collected now and parsed after the loop, so the level filter below applies
                // whatever the order of the metadata rows.
                case "lodinfos": {
                    lodInfos.append(value);
                    break;
                }
                case "axis_origin_x": {
                    tileInfo.setOriginX(Double.parseDouble(value));
                    break;
                }
                case "axis_origin_y": {
                    tileInfo.setOriginY(Double.parseDouble(value));
                    break;
                }
                case "bounds": {
                    List<Double> bounds = Arrays.stream(value.split(",")).map(Double::parseDouble).collect(Collectors.toList());
                    //lowerLeft X, lowerLeft Y, upperRight X, upperRight Y
                    tileInfo.setXmin(bounds.get(0));
                    tileInfo.setYmin(bounds.get(1));
                    tileInfo.setXmax(bounds.get(2));
                    tileInfo.setYmax(bounds.get(3));
                    break;
                }
            }
        });
        // Without a lodinfos row there are no scales.
        JSONArray jsonArray = JSONUtil.parseArray(lodInfos.length() == 0 ? "[]" : lodInfos.toString());
        for (Object o : jsonArray) {
            JSONObject jsonObject = JSONUtil.parseObj(o);
            String level = jsonObject.getStr("LevelID");
            double scale = jsonObject.getDouble("Scale");
            double resolution = jsonObject.getDouble("Resolution");
            // With no "levels" row every LOD entry is kept. Otherwise entries whose LevelID is not
            // listed are dropped.
            if (!levels.isEmpty()) {
                if (!levels.contains(Integer.parseInt(level))) continue;
            }
            tileInfo.addScale(level, scale, resolution);
        }
        // Scales end up in reverse of their natural order, as in the poly merge.
        tileInfo.getScales().sort(Collections.reverseOrder());
        return tileInfo;
    }


    @Override
    public Tile getTile(com.garralin.ime.core.entity.DataSource ds, String datasetName, String key) {
        JdbcTemplate jdbcTemplate = getDaoObject(ds);
        // The key is matched as row, column and zoom joined by underscores: "12_7_3" means
        // tile_row 12, tile_column 7, zoom_level 3.
        String sql = String.format("select tile_id from %s where  tile_row||'_'||tile_column||'_'||zoom_level = ?", MAP);
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, key);
        Tile tile = new Tile();
        // The name is read from metadata on every call, including calls that then return null.
        tile.setName(getDataSet(ds));
        if (list.isEmpty()) {
            return null;
        }
        // Only the first matching map row is used. queryForMap below expects exactly one images
        // row for that id.
        String tileId = String.valueOf(list.get(0).get("tile_id"));
        String sql1 = String.format("select tile_data from %s where  tile_id = '%s'", IMAGES, tileId);
        Map<String, Object> map1 = jdbcTemplate.queryForMap(sql1);
        tile.setData((byte[]) map1.get("tile_data"));
        return tile;
    }

    @Override
    public void saveConfig(com.garralin.ime.core.entity.DataSource ds, String datasetName, String configJson) {
        // Always throws, whatever the arguments.
        throw new RuntimeException("mbtiles数据源不支持保存配置");
    }
}
