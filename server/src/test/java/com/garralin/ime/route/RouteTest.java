/*
 * Exercises the route service both directly and through MockMvc. Route data is loaded by posting a
 * file path to the admin data route. Planning is checked with the native engine over .sq3 data and
 * with a SpatiaLite road network, which roadNetwork builds with the mod_spatialite extension and
 * the external spatialite_network tool. The tests also cover refusal when the route server
 * function is stopped or in status 9, and the licence refusal of the HTTP plan routes. Route data
 * and the service state live in the one shared Spring context, so the order in which data is
 * loaded affects what later calls see.
 */
package com.garralin.ime.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.hutool.core.util.RuntimeUtil;
import com.garralin.ime.core.entity.ServiceFunction;
import com.garralin.ime.core.service.IServiceMetaService;
import com.garralin.ime.route.domain.RouteParam;
import com.garralin.ime.route.domain.RouteResult;
import com.garralin.ime.route.domain.RouteStep;
import com.garralin.ime.route.exceptions.RoutePlanException;
import com.garralin.ime.route.service.IRouteService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;
import org.sqlite.SQLiteConfig;

/**
 * Route planning behind the licence check, route data loaded through the admin route
 */
@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class RouteTest {

    @Resource
    private MockMvc mvc;
    @Resource
    private IRouteService routeService;
    @Resource
    private IServiceMetaService metaService;
    /**
     * JUnit's per-test temporary directory; the .sq3 and .sqlite files are created in it and their
     * paths are posted to the admin route.
     */
    @TempDir
    Path dir;

    /**
     * The native engine over .sq3 data. Only this test loads .sq3 data, and the native engine's flag is static, so the
     * "not loaded" case is checked here, before the load.
     */
    @Test
    void plansWithNativeEngineAfterLoadingSq3() throws Exception {
        // The start is (116, 39.9), the end is (116, 40.2), and the waypoints are (116, 40.0) and
        // (116, 40.1), so there are three legs of 0.1° latitude each along one meridian.
        RouteParam param = param(116, 39.9, 116, 40.2, 116, 40.0, 116, 40.1);
        // Before any data is loaded, planning throws RoutePlanException with the not-initialised
        // message.
        assertEquals("未初始化导航数据", assertThrows(RoutePlanException.class, () -> routeService.routePlan(param)).getMessage());

        // The file is created empty; the assertions below expect straight-line legs between
        // consecutive points.
        loadRouteData(Files.createFile(dir.resolve("road.sq3")));
        List<RouteResult> results = routeService.routePlan(param);
        assertEquals(1, results.size());
        List<RouteStep> steps = results.get(0).getSteps();
        // There is one step per leg: start to waypoint 1, waypoint 1 to waypoint 2, and waypoint 2
        // to the end.
        assertEquals(3, steps.size());
        // the engine: 0.1 degree of latitude in km, at 1 km a minute; the service: metres and seconds
        double km = Math.toRadians(0.1) * 6371.0088;
        assertEquals(km * 1000, steps.get(0).getDistance(), 1e-6);
        assertEquals(km * 60, steps.get(0).getDuration(), 1e-6);
        assertEquals("沿直线行驶到途经点1", steps.get(0).getInstruction());
        // The totals are three equal legs: about 33358.5 m and 2001.5 s.
        assertEquals(3 * km * 1000, results.get(0).getDistance(), 1e-6);
        assertEquals(3 * km * 60, results.get(0).getDuration(), 1e-6);
    }

    /**
     * The SQLite road network (.sqlite): consecutive edges of one road become one step; points off the network or on one vertex
     */
    @Test
    void plansOnSqliteRoadNetwork() throws Exception {
        loadRouteData(roadNetwork());
        // routePlan3 plans on the SQLite network; the start lies next to vertex 1 and the end next
        // to vertex 4.
        List<RouteResult> results = routeService.routePlan3(param(116.4001, 39.9001, 116.4199, 39.9099));
        assertEquals(1, results.size());
        List<RouteStep> steps = results.get(0).getSteps();
        // The two 建设路 edges merge into one step of 0.85 + 0.85 = 1.7 km, that is 1700 m, then 人民路
        // adds 1.11 km, for a total of 2810 m; 中山路 at 3.33 km loses.
        assertEquals(2, steps.size());
        assertEquals("建设路", steps.get(0).getInstruction());
        // The merged path lists the shared vertex (116.41 39.9) once.
        assertEquals("LINESTRING (116.4 39.9, 116.41 39.9, 116.42 39.9)", steps.get(0).getPath());
        assertEquals(1700, steps.get(0).getDistance(), 1e-6);
        assertEquals("人民路", steps.get(1).getInstruction());
        assertEquals(2810, results.get(0).getDistance(), 1e-6);

        // This start sits halfway along the first edge, away from any vertex, so the planner
        // aborts with a message naming that point.
        assertEquals("路径查找报错位置(116.405, 39.9)越界, 道路规划终止!", assertThrows(RoutePlanException.class,
                () -> routeService.routePlan3(param(116.405, 39.9, 116.42, 39.91))).getMessage());
        // The start and end both lie next to vertex 1, so the planner refuses them as too close.
        assertEquals("路径查找报错起点和终点距离太近，无法做路径规划", assertThrows(RoutePlanException.class,
                () -> routeService.routePlan3(param(116.4001, 39.9, 116.4, 39.9002))).getMessage());
    }

    @Test
    void refusedWhenRouteServerStoppedOrFailed() throws Exception {
        try {
            // Stopping through the admin route changes the function's status; the finally block
            // starts it again, so later tests in the shared context can still plan.
            mvc.perform(post("/rest/admin/FUNCTION_RouteServer/stop"));
            assertRefused("服务没有启动，请联系管理员启动服务！");
            ServiceFunction routeServer = metaService.getFunctionService("FUNCTION_RouteServer");
            // Status 9 is saved directly on the function record and yields the second, different
            // refusal message.
            routeServer.setStatus(9);
            metaService.saveService(routeServer);
            assertRefused("服务存在异常，无法正常启动！");
        } finally {
            // This runs whether or not the assertions passed.
            mvc.perform(post("/rest/admin/FUNCTION_RouteServer/start"));
        }
    }

    @Test
    void httpPlansRefusedByLicence(CapturedOutput output) throws Exception {
        // Both HTTP plan routes answer an empty body; the refusal shows only on standard output.
        for (String route : new String[] {"/rest/route/plan", "/rest/route/plan2"}) {
            mvc.perform(get(route).param("origin", "116.4,39.9").param("destination", "116.42,39.91"))
                    .andExpect(content().string(""));
        }
        // Exactly two matches show that each route was refused once.
        assertEquals(2, StringUtils.countMatches(output.getOut(), "No licence is granted"));
    }

    private void assertRefused(String message) {
        RouteParam param = param(116.4, 39.9, 116.42, 39.91);
        // routePlan and routePlan3 must both give the same message; assertThrows on
        // RuntimeException also accepts any subclass.
        assertEquals(message, assertThrows(RuntimeException.class, () -> routeService.routePlan(param)).getMessage());
        assertEquals(message, assertThrows(RuntimeException.class, () -> routeService.routePlan3(param)).getMessage());
    }

    private void loadRouteData(Path file) throws Exception {
        // The admin route takes a server-side file path and answers JSON whose status is "ok".
        mvc.perform(post("/rest/admin/route/data").param("file", file.toString())).andExpect(jsonPath("$.status").value("ok"));
    }

    /** start x, y, end x, y, then the waypoints */
    private static RouteParam param(double... xy) {
        RouteParam param = new RouteParam();
        param.setStartX(xy[0]);
        param.setStartY(xy[1]);
        param.setEndX(xy[2]);
        param.setEndY(xy[3]);
        // Waypoints are read in pairs starting at index 4; an odd number of trailing values would
        // read past the array and throw.
        for (int i = 4; i < xy.length; i += 2) {
            param.addWayPoints(new double[] {xy[i], xy[i + 1]});
        }
        return param;
    }

    /**
     * 建设路 (two edges) then 人民路 is the shortest way from vertex 1 to 4; 中山路 is the longer one. Cost in km.
     */
    private Path roadNetwork() throws Exception {
        Path file = dir.resolve("road.sqlite");
        SQLiteConfig config = new SQLiteConfig();
        // SQLite JDBC refuses load_extension unless it is enabled here, and the next statement
        // needs it to load mod_spatialite.
        config.enableLoadExtension(true);
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file, config.toProperties());
             Statement stmt = conn.createStatement()) {
            stmt.execute("SELECT load_extension('mod_spatialite')");
            // The column names are the ones passed to spatialite_network below: from and to nodes,
            // cost, geometry and name.
            stmt.execute("CREATE TABLE road (pk_uid INTEGER PRIMARY KEY, cname TEXT, node_from INTEGER, node_to INTEGER, cost DOUBLE, Geometry BLOB)");
            stmt.execute("INSERT INTO road VALUES (1, '建设路', 1, 2, 0.85, GeomFromText('LINESTRING(116.40 39.90, 116.41 39.90)', 4326)),"
                    + " (2, '建设路', 2, 3, 0.85, GeomFromText('LINESTRING(116.41 39.90, 116.42 39.90)', 4326)),"
                    + " (3, '人民路', 3, 4, 1.11, GeomFromText('LINESTRING(116.42 39.90, 116.42 39.91)', 4326)),"
                    + " (4, '中山路', 1, 4, 3.33, GeomFromText('LINESTRING(116.40 39.90, 116.40 39.91, 116.42 39.91)', 4326))");
            stmt.execute("CREATE TABLE road_vertices_pgr (id INTEGER PRIMARY KEY, Geometry BLOB)");
            // Each edge contributes its start and end points, and UNION collapses repeated (id,
            // point) rows, so each of the vertices 1 to 4 appears once and the primary key on id
            // holds.
            stmt.execute("INSERT INTO road_vertices_pgr SELECT node_from, StartPoint(Geometry) FROM road"
                    + " UNION SELECT node_to, EndPoint(Geometry) FROM road");
            // The tool is run by name, so it must be on the path. It writes the network table
            // road_net_data into the file, which must exist before the VirtualNetwork table can
            // wrap it.
            RuntimeUtil.execForStr("spatialite_network", "-d", file.toString(), "-T", "road", "-f", "node_from",
                    "-t", "node_to", "-g", "Geometry", "-c", "cost", "-n", "cname", "-o", "road_net_data");
            stmt.execute("CREATE VIRTUAL TABLE road_net USING VirtualNetwork(road_net_data)");
        }
        return file;
    }
}
