/*
 * Checks 3D annotation services over a PostgreSQL table of twelve named points, created once
 * before all tests and dropped after them. Each test registers the local database as a data source
 * and publishes through /rest/admin/annotation3/publish. The tiles are answered by a child process
 * of the JVM, found by its config.json argument. The tests cover the clustered counts in one tile,
 * that stop and delete end that process, that a replayed ApplicationReadyEvent restarts only
 * services stored as running, and that publishing over a missing table fails.
 */
package com.garralin.ime.annotation3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.garralin.ime.annotation3.manager.AnnotationProcessManager;
import com.garralin.ime.annotation3.service.IAnnotationService;
import com.garralin.ime.core.service.IServiceMetaService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 3D annotation services and their return at start-up: a PostgreSQL table of named points
 * published through the admin route, its tiles served by the cluster process (the stand-in of
 * components/poi-cluster_linux)
 */
@SpringBootTest
@AutoConfigureMockMvc
class Annotation3Test {

    /**
     * Needs a PostgreSQL server on the local default port that accepts postgres/postgres; without
     * it the class fails in its table setup.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/postgres";
    /**
     * The nanoTime suffix gives each run a new table name, so a table left by an interrupted run
     * does not break create table.
     */
    private static final String TABLE = "anno3_" + System.nanoTime();
    private static final String CONFIG = "{\"maxZoom\":18,\"radius\":50,\"field1\":\"name\"}";
    // tile 843/142 at level 10 holds A, B, C (about 10 px apart), D, and E, F (15 px apart)
    private static final String TILE = "/rest/%s/annotation3?x=843&y=142&l=10";

    @Resource
    private MockMvc mvc;
    @Resource
    private IAnnotationService annotationService;
    @Resource
    private IServiceMetaService metaService;
    @Resource
    private AnnotationProcessManager processManager;
    @Resource
    private ConfigurableApplicationContext context;

    @BeforeAll
    static void table() throws Exception {
        // A to F lie in and around the tile queried below; G to L lie far away and must not appear
        // in it.
        sql("create table " + TABLE + " (x float8, y float8, name text); insert into " + TABLE + " values"
                + " (116.40, 39.90, 'A'), (116.41, 39.90, 'B'), (116.40, 39.91, 'C'), (116.60, 40.00, 'D'),"
                + " (116.50, 39.80, 'E'), (116.52, 39.80, 'F'), (121.47, 31.23, 'G'), (121.48, 31.24, 'H'),"
                + " (113.26, 23.13, 'I'), (104.07, 30.67, 'J'), (120.00, 30.00, 'K'), (87.60, 43.80, 'L')");
    }

    @AfterAll
    static void drop() throws Exception {
        sql("drop table " + TABLE);
    }

    @Test
    void publishedServiceAnswersTiles() throws Exception {
        // The equality after publishing assumes nothing else opens a connection to the database in
        // the meantime.
        long open = connections();
        publish("anno3_tiles", TABLE);
        // publishing keeps no connection of its own open
        assertEquals(open, connections());

        Map<String, Integer> counts = new TreeMap<>();
        // Each feature is one cluster, recorded under its name with its count. A, B and C, about
        // 10 px apart, give count 3; E and F, 15 px apart, give 2; D stays alone with 1. Every gap
        // is within radius 50.
        JSONUtil.parseArray(body(TILE, "anno3_tiles")).forEach(f -> counts.put(((JSONObject) f).getStr("name"), ((JSONObject) f).getInt("count")));
        assertEquals(Map.of("A", 3, "D", 1, "E", 2), counts);
        // The neighbouring tile x=844 holds no points, so a running service answers an empty JSON
        // array, unlike the empty body of a stopped one.
        assertEquals("[]", body("/rest/%s/annotation3?x=844&y=142&l=10", "anno3_tiles"));
    }

    @Test
    void stopStartAndDeleteEndTheProcess() throws Exception {
        publish("anno3_life", TABLE);
        ProcessHandle first = process("anno3_life").orElseThrow();

        mvc.perform(post("/rest/admin/anno3_life/stop"));
        // Waiting up to 10 s proves that stop ends the process; a timeout throws and fails the
        // test.
        first.onExit().get(10, TimeUnit.SECONDS);
        assertEquals("", body(TILE, "anno3_life"));

        mvc.perform(post("/rest/admin/anno3_life/start"));
        // Start launches a process that serves the same cluster of three again.
        assertTrue(body(TILE, "anno3_life").contains("\"count\":3"));

        // Looked up again because start created a new process rather than reviving the first.
        ProcessHandle second = process("anno3_life").orElseThrow();
        mvc.perform(post("/rest/admin/anno3_life/delete"));
        second.onExit().get(10, TimeUnit.SECONDS);
        assertNull(metaService.getServiceByName("anno3_life"));
    }

    @Test
    void startUpBringsBackRunningServicesOnly() throws Exception {
        publish("anno3_running", TABLE);
        publish("anno3_stopped", TABLE);
        mvc.perform(post("/rest/admin/anno3_stopped/stop"));
        // the processes end as a restart leaves them: the services stay stored with their status
        processManager.clear();
        assertEquals("", body(TILE, "anno3_running"));

        // Publishing the event by hand reruns the start-up listeners inside the running context;
        // the last argument, the start-up duration, is left null.
        context.publishEvent(new ApplicationReadyEvent(new SpringApplication(), new String[0], context, null));
        assertTrue(body(TILE, "anno3_running").contains("\"count\":3"));
        // The stopped service stays down because its stored status decides whether start-up brings
        // it back.
        assertEquals("", body(TILE, "anno3_stopped"));
    }

    @Test
    void publishFailsOnMissingDataset() throws Exception {
        // Called on the service rather than over HTTP so the exception reaches the test; a missing
        // table ends in the same message as a failed connection.
        Exception e = assertThrows(IllegalArgumentException.class, () -> annotationService.publish("anno3_missing", null,
                dataSource(), "anno3_no_such_table", null, CONFIG));
        assertEquals("数据源连接失败", e.getMessage());
    }

    /**
     * The response is not checked; a failed publish shows up in the tile bodies or process lookups
     * that follow.
     */
    private void publish(String name, String dataset) throws Exception {
        mvc.perform(post("/rest/admin/annotation3/publish").param("name", name).param("datasource", dataSource())
                .param("dataset", dataset).param("config", CONFIG));
    }

    /**
     * Each call posts the registration again and returns the id read from result.id in the JSON
     * answer.
     */
    private String dataSource() throws Exception {
        String body = mvc.perform(post("/rest/admin/datasource").param("name", "anno3_pg").param("type", "1")
                .param("cate", "1").param("connParams", URL).param("user", "postgres").param("pwd", "postgres"))
                .andReturn().getResponse().getContentAsString();
        return JSONUtil.parseObj(body).getByPath("result.id", String.class);
    }

    /**
     * route holds %s for the service name; the raw body is returned so an empty answer and a JSON
     * array can both be compared as text.
     */
    private String body(String route, String name) throws Exception {
        return mvc.perform(get(String.format(route, name))).andReturn().getResponse().getContentAsString();
    }

    // the cluster process started for this service: its last argument is the service's config.json
    private static Optional<ProcessHandle> process(String name) {
        // Only direct children of this JVM are searched; a process whose arguments cannot be read
        // counts as no match.
        return ProcessHandle.current().children().filter(p -> p.info().arguments()
                .map(a -> a[a.length - 1].endsWith("/" + name + "/config.json")).orElse(false)).findFirst();
    }

    // the connections to the database but this one
    private static long connections() throws Exception {
        // Each call opens and closes its own connection, so two counts taken around a publish
        // compare only the other sessions on the postgres database.
        try (Connection c = DriverManager.getConnection(URL, "postgres", "postgres"); ResultSet r = c.createStatement()
                .executeQuery("select count(*) from pg_stat_activity where datname = 'postgres' and pid <> pg_backend_pid()")) {
            r.next();
            return r.getLong(1);
        }
    }

    private static void sql(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "postgres", "postgres"); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }
}
