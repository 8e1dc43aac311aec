/*
 * Drives the admin routes through MockMvc and checks their effect both over HTTP and in the stored
 * records read through IServiceMetaService and IDataSourceService. One test registers a data
 * source and looks up its stored connection parameters. Another publishes an annotation tile
 * service and follows it through stop, start, delete and republish, then stops and starts a
 * service it never publishes. The last publishes a composite tile service over two sources and
 * reads back its config.
 */
package com.garralin.ime.admin;

import static com.garralin.ime.three.TileData.data;
import static com.garralin.ime.three.TileData.post;
import static com.garralin.ime.three.TileData.source;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.garralin.ime.core.service.IDataSourceService;
import com.garralin.ime.core.service.IServiceMetaService;
import com.garralin.ime.three.TileData;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * 注册数据源, 启停与删除服务, 读取服务配置 (/rest/admin)
 */
@SpringBootTest
@AutoConfigureMockMvc
class ServiceAdminTest {

    @Resource
    private MockMvc mvc;
    @Resource
    private IServiceMetaService metaService;
    @Resource
    private IDataSourceService dataSourceService;

    @Test
    void registersDataSourceAndGivesItsId() throws Exception {
        String file = TileData.mbtiles("tiles_admin", "地形");
        String id = source(mvc, 3, file);
        assertEquals(file, dataSourceService.findById(id).getConnParams());
    }

    /**
     * Fetches level 3, row 1, col 2, the tile the test pairs with key "1_2_3" in data(...), so the
     * served bytes can be compared with the stored ones.
     */
    private ResultActions annotationTile(String name) throws Exception {
        return mvc.perform(get("/rest/" + name + "/annotation/data").param("level", "3").param("row", "1").param("col", "2"));
    }

    @Test
    void stopsStartsAndDeletesServices() throws Exception {
        String id = source(mvc, 3, TileData.mbtiles("tiles_adminanno", "注记"));
        // Name/value pairs kept in one array so the same publish can be repeated after the delete.
        String[] publish = {"name", "tiles_adminanno", "tileType", "注记", "datasource", id, "dataset", "tiles_adminanno"};
        // A non-empty response body is taken as a successful publish.
        assertFalse(post(mvc, "tile/publish", publish).isEmpty());
        byte[] tile = data("tiles_adminanno", "1_2_3");
        annotationTile("tiles_adminanno").andExpect(content().bytes(tile));

        // Stop sets the stored status to 0, and the tile route then answers with an empty body;
        // start brings back the same bytes.
        post(mvc, "tiles_adminanno/stop");
        assertEquals(0, metaService.getServiceByName("tiles_adminanno").getStatus());
        annotationTile("tiles_adminanno").andExpect(content().string(""));
        post(mvc, "tiles_adminanno/start");
        annotationTile("tiles_adminanno").andExpect(content().bytes(tile));

        // Delete removes both the stored record and the route, and publishing the same name again
        // must then succeed.
        post(mvc, "tiles_adminanno/delete");
        assertNull(metaService.getServiceByName("tiles_adminanno"));
        annotationTile("tiles_adminanno").andExpect(content().string(""));
        assertFalse(post(mvc, "tile/publish", publish).isEmpty());

        // FUNCTION_RouteServer is never published here, so it must exist from start-up; stop and
        // start move its status between 0 and 1.
        post(mvc, "FUNCTION_RouteServer/stop");
        assertEquals(0, metaService.getServiceByName("FUNCTION_RouteServer").getStatus());
        post(mvc, "FUNCTION_RouteServer/start");
        assertEquals(1, metaService.getServiceByName("FUNCTION_RouteServer").getStatus());
    }

    @Test
    void readsTheSourcesOfAService() throws Exception {
        TileData.mongo();
        String mongo = source(mvc, 2, TileData.URI);
        String file = source(mvc, 3, TileData.mbtiles("tiles_adminterrain", "地形"));
        // Sources and datasets are comma-separated lists matched by position, so tiles_terrain_a
        // goes with the Mongo source and tiles_adminterrain with the file; the config checks below
        // rely on that order.
        assertFalse(post(mvc, "tile/poly/publish", "name", "tiles_adminpoly", "tileType", "地形", "datasource", mongo + "," + file,
                "dataset", "tiles_terrain_a,tiles_adminterrain", "polyType", "top").isEmpty());

        mvc.perform(get("/rest/admin/tiles_adminpoly/config"))
                .andExpect(jsonPath("$.result.polymeric").value(true))
                .andExpect(jsonPath("$.result.polyType").value("top"))
                .andExpect(jsonPath("$.result.sources[0].dataset").value("tiles_terrain_a"))
                .andExpect(jsonPath("$.result.sources[0].source.id").value(mongo))
                .andExpect(jsonPath("$.result.sources[1].dataset").value("tiles_adminterrain"))
                .andExpect(jsonPath("$.result.sources[1].source.id").value(file));
    }
}
