/*
 * Combines several data sources that share one service into one view. Each entry of the
 * ServiceTilePoly list pairs a data source with a dataset name, and every call goes through
 * DataSourceThreeFactory to that entry's DAO. getDataset folds the per-dataset metadata into one
 * TileInfo. polyType decides whose terrain availability wins. Tile lookups follow list order: the
 * first hit is returned. get3dTile builds a root tileset whose children point at
 * "<dataset>/tileset_merge.json". The client then requests those paths, which the second key
 * branch serves.
 */
package com.garralin.ime.three.dao;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.garralin.ime.core.entity.ServiceTilePoly;
import com.garralin.ime.three.domain.ScaleInfo;
import com.garralin.ime.three.domain.TerrainAvailable;
import com.garralin.ime.three.domain.TerrainTag;
import com.garralin.ime.three.domain.Tile;
import com.garralin.ime.three.domain.TileInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DataSourceThreePoly {

    @Resource
    DataSourceThreeFactory tileFactory;

    /**
     * Starts each entry's pool in list order and returns true once the loop completes. An
     * exception from the factory stops the loop and propagates.
     */
    public boolean startConnectionPool(List<ServiceTilePoly> polyList) {
        for (ServiceTilePoly ds : polyList) {
            tileFactory.startConnectionPool(ds.getDataSource());
        }
        return true;
    }

    /**
     * The first non-null result becomes the base object, and later datasets are merged into it in
     * place. An empty list or all-null results give null.
     */
    public TileInfo getDataset(List<ServiceTilePoly> polyList, String polyType) {
        TileInfo allInfo = null;
        for (ServiceTilePoly p : polyList) {
            //遍历 数据源poly
            if (allInfo == null) {
                allInfo = tileFactory.getDataset(p.getDataSource(), p.getDatasetName());
            } else {
                TileInfo cur = tileFactory.getDataset(p.getDataSource(), p.getDatasetName());
                // Entries with no info or no scales are skipped entirely, so their extent and
                // levels are not merged either.
                if (cur == null) continue;
                if (cur.getScales() == null) continue;

                List<ScaleInfo> alls = allInfo.getScales();
                List<ScaleInfo> next = cur.getScales();
                for (ScaleInfo scaleInfo : next) {
                    // Duplicates are dropped by ScaleInfo equality. The list is then re-sorted in
                    // reverse of its natural order.
                    if (!alls.contains(scaleInfo)) {
                        alls.add(scaleInfo);
                    }
                }
                alls.sort(Collections.reverseOrder());
                allInfo.setScales(alls);
                // The extent and the level range grow to the union of the base and the current
                // dataset.
                allInfo.setXmin(Math.min(allInfo.getXmin(), cur.getXmin()));
                allInfo.setXmax(Math.max(allInfo.getXmax(), cur.getXmax()));
                allInfo.setYmin(Math.min(allInfo.getYmin(), cur.getYmin()));
                allInfo.setYmax(Math.max(allInfo.getYmax(), cur.getYmax()));

                allInfo.setStartLevel(Math.min(allInfo.getStartLevel(), cur.getStartLevel()));
                allInfo.setEndLevel(Math.max(allInfo.getEndLevel(), cur.getEndLevel()));
                // Any merge failure, such as a null tag or a bounds list shorter than four,
                // replaces the tag with one whose invalid value is set. Every later merge then
                // returns that tag unchanged.
                try {
                    allInfo.setTag(merge(allInfo.getTag(), cur.getTag(), polyType));
                } catch (Exception e) {
                    TerrainTag tag = new TerrainTag();
                    tag.setInvalidValue(-9999L);
                    allInfo.setTag(tag);
                }

            }
        }
        return allInfo;
    }

    /**
     * Mutates and returns the first tag. If either tag already carries an invalid value, the first
     * tag comes back untouched.
     */
    private TerrainTag merge(TerrainTag tag, TerrainTag tag1, String polyType) {
        if (tag.getInvalidValue() != null) return tag;
        if (tag1.getInvalidValue() != null) return tag;

        // Extensions come from the second tag only when the first has none.
        if (tag.getExtensions() == null) tag.setExtensions(tag1.getExtensions());
        List<Double> bounds = tag.getBounds();
        List<Double> bounds1 = tag1.getBounds();
        // Indexes 0 and 1 take the minimum and indexes 2 and 3 the maximum, which gives the union
        // of the two bounding boxes.
        bounds.set(0, Math.min(bounds.get(0), bounds1.get(0)));
        bounds.set(1, Math.min(bounds.get(1), bounds1.get(1)));
        bounds.set(2, Math.max(bounds.get(2), bounds1.get(2)));
        bounds.set(3, Math.max(bounds.get(3), bounds1.get(3)));

        int minzoom = tag.getMinzoom();
        int maxzoom = tag.getMaxzoom();
        int minzoom1 = tag1.getMinzoom();
        int maxzoom1 = tag1.getMaxzoom();

        tag.setMinzoom(Math.min(minzoom, minzoom1));
        tag.setMaxzoom(Math.max(maxzoom, maxzoom1));

        List<List<TerrainAvailable>> available = tag.getAvailable();
        List<List<TerrainAvailable>> available1 = tag1.getAvailable();

        List<List<TerrainAvailable>> result = new ArrayList<>();
        boolean top = "top".equalsIgnoreCase(polyType);
        // Uses the merged maxzoom, so the result has maxzoom+1 levels. For example, suppose the
        // first tag has 3 levels, the second has 6, and maxzoom is 5. With "top", levels 0 to 2
        // come from the first and 3 to 5 from the second. Otherwise all six come from the second.
        for (int i = 0; i <= tag.getMaxzoom(); i++) {
            if (top) {
                //直接使用第一个 以第一个 为底
                if (available.size() >= i + 1) {
                    result.add(available.get(i));
                } else if (available1.size() >= i + 1) {
                    //最后使用第二个
                    result.add(available1.get(i));
                } else {
                    result.add(Collections.emptyList());
                }
            } else {
                // Any polyType other than "top" prefers the second tag's level and falls back to
                // the first.
                if (available1.size() >= i + 1) {
                    //优先使用第二个
                    result.add(available1.get(i));
                } else if (available.size() >= i + 1) {
                    //最后使用第一个
                    result.add(available.get(i));
                } else {
                    result.add(Collections.emptyList());
                }
            }

        }
        tag.setAvailable(result);
        return tag;
    }

    /**
     * Returns the first non-null tile in list order, or null when no entry has the key.
     */
    public Tile getTile(List<ServiceTilePoly> polyList, String key) {
        for (ServiceTilePoly p : polyList) {
            Tile tile = tileFactory.getTile(p.getDataSource(), p.getDatasetName(), key);
            if (tile != null) {
                return tile;
            }
        }
        return null;
    }

    public Tile get3dTile(List<ServiceTilePoly> polyList, String key) {
        Tile result = new Tile();
        if (key.equalsIgnoreCase("tileset.json")) {
            String strcons = "{\n" +
                    "\t\"asset\": {\n" +
                    "\t\t\"extras\": {\n" +
                    "\t\t\t\"Dataset\": \"Production_1\",\n" +
                    "\t\t\t\"Date\": \"01/01/2020\",\n" +
                    "\t\t\t\"Generator\": \"Example Builder\"\n" +
                    "\t\t},\n" +
                    "\t\t\"gltfUpAxis\": \"Z\",\n" +
                    "\t\t\"version\": \"1.0\"\n" +
                    "\t},\n" +
                    "\t\"root\": {\n" +
                    "\t\t\"boundingVolume\": {\"box\": [0, 0, 0, 6378137, 0, 0, 0, 6378137, 0, 0, 0, 6378137]},\n" +
                    "\t\t\"children\": [],\n" +
                    "\t\t\"geometricError\": 2000\n" +
                    "\t}\n" +
                    "}";
            // The fixed template's children array is filled with one node per dataset below.
            JSONObject rootObj = JSONUtil.parseObj(strcons);

            JSONArray children = rootObj.getJSONObject("root").getJSONArray("children");


            for (ServiceTilePoly p : polyList) {

                // Each dataset's own tileset.json root is reused without its children. Its content
                // is redirected to "./<dataset>/tileset_merge.json". Entries with no tileset are
                // left out.
                Tile tile = tileFactory.getTile(p.getDataSource(), p.getDatasetName(), key);
                if (tile == null || tile.getData() == null) continue;

                String sub_tileset = new String(tile.getData(), StandardCharsets.UTF_8);
                JSONObject sub = JSONUtil.parseObj(sub_tileset).getJSONObject("root");
                sub.remove("children");
                JSONObject uri = new JSONObject();
                uri.putOnce("uri", "./" + p.getDatasetName() + "/" + "tileset_merge.json");
                sub.set("content", uri);
                children.add(sub);
            }
            result.setData(rootObj.toString().getBytes(StandardCharsets.UTF_8));
            return result;
        } else if (key.toLowerCase().endsWith("/tileset_merge.json")) {

            for (ServiceTilePoly p : polyList) {
                // Uses the first entry whose dataset name, followed by "/", begins the key.
                if (key.startsWith(p.getDatasetName() + "/")) {

                    Tile tile = tileFactory.getTile(p.getDataSource(), p.getDatasetName(), "tileset.json");
                    // A missing tileset returns null at once, without trying later entries that
                    // share the prefix.
                    if (tile == null || tile.getData() == null) return null;
                    String sub_tileset = new String(tile.getData(), StandardCharsets.UTF_8);
                    JSONObject sub = JSONUtil.parseObj(sub_tileset);
                    // Removing the root transform is the only change made to the dataset's tileset
                    // before it is served.
                    sub.getJSONObject("root").remove("transform");
                    result.setData(sub.toString().getBytes(StandardCharsets.UTF_8));
                    return result;
                }
            }

        } else {
            // Tries each entry whose name prefixes the key, and the first one with data wins.
            for (ServiceTilePoly p : polyList) {
                if (key.startsWith(p.getDatasetName() + "/")) {
                    // Strips the "<dataset>/" prefix, so "city/data/1.b3dm" becomes "data/1.b3dm".
                    String realkey = key.substring(p.getDatasetName().length() + 1);
                    Tile tile = tileFactory.getTile(p.getDataSource(), p.getDatasetName(), realkey);
                    if (tile != null && tile.getData() != null) return tile;
                }
            }
        }
        return null;
    }
}
