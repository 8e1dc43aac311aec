/*
 * Tests tile services end to end in a Spring Boot context. Each test publishes a service through
 * the admin REST endpoints via MockMvc, then checks metadata and tiles through IThreeService, and
 * once over HTTP. Before each test, the Mongo fixtures are seeded and a Mongo data source is
 * registered, with its id kept in mongo. Every test publishes under its own service name. Merged
 * (poly) services are checked for extent, level and layer.json merging, for 3D Tiles tileset
 * composition, and for removal of their member rows on delete.
 */
package com.garralin.ime.three;

import static com.garralin.ime.three.TileData.data;
import static com.garralin.ime.three.TileData.post;
import static com.garralin.ime.three.TileData.source;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.garralin.ime.core.service.IServiceMetaService;
import com.garralin.ime.three.domain.ScaleInfo;
import com.garralin.ime.three.domain.TerrainTag;
import com.garralin.ime.three.domain.TileInfo;
import com.garralin.ime.three.service.IThreeService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 瓦片服务经管理接口发布; 受许可限制的路由从 IThreeService 开始测试
 */
@SpringBootTest
@AutoConfigureMockMvc
class TileServiceTest {

    @Resource
    private MockMvc mvc;
    @Resource
    private IThreeService threeService;
    @Resource
    private IServiceMetaService metaService;
    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * Holds the id of the data source registered for the current test; it is replaced before each
     * test.
     */
    private String mongo;

    @BeforeEach
    void mongoSource() throws Exception {
        TileData.mongo();
        // Fixtures are seeded only on the first call, but source() registers a new data source
        // before every test.
        mongo = source(mvc, 2, TileData.URI);
    }

    private void publish(String name, String tileType, String datasource, String dataset) throws Exception {
        // An error response has an empty body, so a non-empty body counts as a successful publish.
        assertFalse(post(mvc, "tile/publish", "name", name, "tileType", tileType, "datasource", datasource, "dataset", dataset).isEmpty());
    }

    private static List<String> levels(TileInfo info) {
        return info.getScales().stream().map(ScaleInfo::getLevel).collect(Collectors.toList());
    }

    /**
     * Ordered xmin, ymin, xmax, ymax, the same order as the fixture bounds.
     */
    private static List<Double> extent(TileInfo info) {
        return List.of(info.getXmin(), info.getYmin(), info.getXmax(), info.getYmax());
    }

    @Test
    void terrainOnMongo() throws Exception {
        publish("tiles_terrain", "地形", mongo, "tiles_terrain_a");

        TileInfo info = threeService.getMeta("tiles_terrain");
        assertEquals(List.of(100.0, 20.0, 110.0, 30.0), extent(info));
        // Start and end come from F_Levels "3,4,5", even though the fixture LODs reach level 6.
        assertEquals(List.of(3, 5), List.of(info.getStartLevel(), info.getEndLevel()));
        // 只保留 F_Levels 中的层级, 按比例尺从大到小
        assertEquals(List.of("3", "4", "5"), levels(info));
        // Row 1, column 2, level 3 finds the fixture key "1_2_3"; the next line fetches by the key
        // string itself.
        assertArrayEquals(data("tiles_terrain_a", "1_2_3"), threeService.getTile("tiles_terrain", "地形", 1, 2, 3).getData());
        assertArrayEquals(data("tiles_terrain_a", "4_8_4"), threeService.getTile("tiles_terrain", "地形", "4_8_4").getData());
        assertNull(threeService.getTile("tiles_terrain", "地形", 9, 9, 3));
        // layer.json
        TerrainTag tag = info.getTag();
        assertEquals(List.of(100.0, 20.0, 110.0, 30.0), tag.getBounds());
        // Entry 1 comes from loop index 1 in TileData.tags, so its endX is 1.
        assertEquals(1, tag.getAvailable().get(1).get(0).getEndX());
    }

    @Test
    void terrainOnMbtiles() throws Exception {
        // The dataset name passed to publish is the same name given to the MBTiles file.
        String id = source(mvc, 3, TileData.mbtiles("tiles_mbterrain", "地形"));
        publish("tiles_mbterrain", "地形", id, "tiles_mbterrain");

        TileInfo info = threeService.getMeta("tiles_mbterrain");
        assertEquals(List.of(100.0, 20.0, 110.0, 30.0), extent(info));
        assertEquals(List.of(3, 5), List.of(info.getStartLevel(), info.getEndLevel()));
        assertEquals(List.of("3", "4", "5"), levels(info));
        // The map row (zoom 3, column 2, row 1) resolves to the single image.
        assertArrayEquals(data("tiles_mbterrain", "1_2_3"), threeService.getTile("tiles_mbterrain", "地形", 1, 2, 3).getData());
        assertNull(threeService.getTile("tiles_mbterrain", "地形", "1_2_4"));
    }

    @Test
    void polymericTerrainMergesAndDeletesItsMembers() throws Exception {
        // Data sources and datasets are comma lists paired by position; here both members read
        // from the same Mongo source.
        String[] poly = {"name", "tiles_polyterrain", "tileType", "地形", "datasource", mongo + "," + mongo,
                "dataset", "tiles_terrain_a,tiles_terrain_b", "polyType", "top"};
        assertFalse(post(mvc, "tile/poly/publish", poly).isEmpty());

        TileInfo info = threeService.getMeta("tiles_polyterrain");
        // The extent is the union of 100,20,110,30 and 105,15,120,25: xmin 100, ymin 15, xmax 120,
        // ymax 30.
        assertEquals(List.of(100.0, 15.0, 120.0, 30.0), extent(info));
        assertEquals(List.of(2, 6), List.of(info.getStartLevel(), info.getEndLevel()));
        // The levels are the union of "3,4,5" and "2,3,6"; level 6 enters only through
        // tiles_terrain_b.
        assertEquals(List.of("2", "3", "4", "5", "6"), levels(info));
        TerrainTag tag = info.getTag();
        assertEquals(List.of(100.0, 15.0, 120.0, 30.0), tag.getBounds());
        assertEquals(List.of(2, 6), List.of(tag.getMinzoom(), tag.getMaxzoom()));
        // top: 第一个数据集有的层级用它的范围 (endY 1), 其余用第二个的 (endY 2), 都没有的为空
        assertEquals(7, tag.getAvailable().size());
        assertEquals(1, tag.getAvailable().get(1).get(0).getEndY());
        assertEquals(2, tag.getAvailable().get(2).get(0).getEndY());
        assertTrue(tag.getAvailable().get(3).isEmpty());
        // The key 0_1_2 exists only in tiles_terrain_b, so the merged service must reach the
        // second member.
        assertArrayEquals(data("tiles_terrain_b", "0_1_2"), threeService.getTile("tiles_polyterrain", "地形", 0, 1, 2).getData());

        // The id is read before the delete, because the service can no longer be looked up
        // afterwards.
        String id = metaService.getTileService("tiles_polyterrain").getId();
        assertEquals("{\"status\":\"ok\"}", post(mvc, "tiles_polyterrain/delete"));
        // No member rows for the deleted service may remain in TB_SERVICE_TILE_POLY.
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from TB_SERVICE_TILE_POLY where SERVICE_TILE_ID = ?", Integer.class, id));
        // Publishing the same name again must succeed once the service is gone.
        assertFalse(post(mvc, "tile/poly/publish", poly).isEmpty());
    }

    @Test
    void d3TilesSingleAndPolymeric() throws Exception {
        publish("tiles_city", "倾斜模型", mongo, "tiles_city");
        assertTrue(new String(threeService.getTile("tiles_city", "倾斜模型", "tileset.json").getData()).contains("data/tileset.json"));
        assertArrayEquals(data("tiles_city", "data/0.b3dm"), threeService.getTile("tiles_city", "倾斜模型", "data/0.b3dm").getData());

        // No polyType is passed for 3D Tiles.
        assertFalse(post(mvc, "tile/poly/publish", "name", "tiles_polycity", "tileType", "倾斜模型", "datasource", mongo + "," + mongo,
                "dataset", "tiles_city,tiles_town").isEmpty());
        JSONArray children = json("tileset.json").getJSONObject("root").getJSONArray("children");
        // The merged root has one child per member dataset, in the order given.
        assertEquals(2, children.size());
        JSONObject city = children.getJSONObject(0);
        assertEquals("./tiles_city/tileset_merge.json", city.getByPath("content.uri"));
        assertTrue(city.containsKey("transform"));
        // The member's transform sits on the child, and its subtree is not copied into the merged
        // root.
        assertFalse(city.containsKey("children"));
        // a root with content of its own gets the merge file as its content too
        assertEquals("./tiles_town/tileset_merge.json", children.getJSONObject(1).getByPath("content.uri"));
        assertEquals("town.b3dm", json("tiles_town/tileset_merge.json").getByPath("root.content.uri"));

        // The merge file drops the root transform, which now lives on the child, but keeps its
        // children.
        JSONObject root = json("tiles_city/tileset_merge.json").getJSONObject("root");
        assertFalse(root.containsKey("transform"));
        assertEquals("data/tileset.json", root.getByPath("children[0].content.uri"));
        // Member files are reached by prefixing the key with the member's dataset name.
        assertArrayEquals(data("tiles_city", "data/tileset.json"),
                threeService.getTile("tiles_polycity", "倾斜模型", "tiles_city/data/tileset.json").getData());
        // tiles_town stores no data/0.b3dm, so the lookup gives null.
        assertNull(threeService.getTile("tiles_polycity", "倾斜模型", "tiles_town/data/0.b3dm"));
    }

    private JSONObject json(String key) {
        // Decodes a tile of tiles_polycity as UTF-8 JSON.
        return JSONUtil.parseObj(new String(threeService.getTile("tiles_polycity", "倾斜模型", key).getData(), StandardCharsets.UTF_8));
    }

    @Test
    void d3TilesConfigSavedOnMongoRefusedOnMbtiles() throws Exception {
        publish("tiles_cityconfig", "倾斜模型", mongo, "tiles_city");
        threeService.saveConfig("tiles_cityconfig", "{\"height\":12}");
        // The saved config is read back as the tile "config.json".
        assertEquals("{\"height\":12}", new String(threeService.getTile("tiles_cityconfig", "倾斜模型", "config.json").getData()));

        String id = source(mvc, 3, TileData.mbtiles("tiles_mbcity", "倾斜模型"));
        publish("tiles_mbcity", "倾斜模型", id, "tiles_mbcity");
        // MBTiles sources reject saveConfig with a RuntimeException carrying this message.
        assertEquals("mbtiles数据源不支持保存配置",
                assertThrows(RuntimeException.class, () -> threeService.saveConfig("tiles_mbcity", "{}")).getMessage());
    }

    @Test
    void modelTileByKey() throws Exception {
        publish("tiles_model", "模型", mongo, "tiles_model");
        // Model tiles are fetched by their plain key.
        assertArrayEquals(data("tiles_model", "m1"), threeService.getTile("tiles_model", "模型", "m1").getData());
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void annotationDataOverHttpAndLicensedRoutesRefused(CapturedOutput output) throws Exception {
        publish("tiles_anno", "注记", mongo, "tiles_anno");
        // The level, row and col parameters map to the key 1_2_3 (row 1, column 2, level 3).
        mvc.perform(get("/rest/tiles_anno/annotation/data").param("level", "3").param("row", "1").param("col", "2"))
                .andExpect(content().bytes(data("tiles_anno", "1_2_3")));

        // Routes that need a licence answer with an empty body and write "No licence is granted"
        // to stdout, which OutputCaptureExtension captures.
        mvc.perform(get("/rest/tiles_anno/annotation")).andExpect(content().string(""));
        mvc.perform(get("/rest/tiles_anno/terrain/data").param("level", "3").param("row", "1").param("col", "2"))
                .andExpect(content().string(""));
        assertTrue(output.getOut().contains("No licence is granted"), output.getOut());
    }

    @Test
    void publishRefusesAnotherTileTypeAndUpdateKeepsAlias() throws Exception {
        // tiles_terrain_a is typed 地形 in TBTILE_META, so publishing it as 注記 throws, and no
        // service is recorded.
        assertThrows(IllegalStateException.class, () -> threeService.publish("tiles_wrongtype", null, "注记", mongo, "tiles_terrain_a", null));
        assertNull(metaService.getServiceByName("tiles_wrongtype"));

        assertFalse(post(mvc, "tile/publish", "name", "tiles_alias", "alias", "Old", "tileType", "地形", "datasource", mongo,
                "dataset", "tiles_terrain_a").isEmpty());
        // An empty alias in an update keeps the stored alias "Old", and tiles are still served
        // afterwards.
        assertFalse(post(mvc, "tile/update", "name", "tiles_alias", "alias", "", "tileType", "地形", "description", "new").isEmpty());
        assertEquals("Old", metaService.getTileService("tiles_alias").getAlias());
        assertArrayEquals(data("tiles_terrain_a", "1_2_3"), threeService.getTile("tiles_alias", "地形", 1, 2, 3).getData());
    }
}
