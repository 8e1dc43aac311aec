// Stand-in for the annotation cluster component poi-cluster (components/poi-cluster_linux, which cannot
// be had). AnnotationProcessManager starts it, through the launcher stubs/src/main/sh/poi-cluster_linux,
// with the path of the config.json it wrote; AnnotationServiceImpl.getData forwards tile requests to
// GET http://localhost:{serverPort}/json?x=&y=&l= and the route parses the answer as a JSON array.
package com.garralin.ime.stubs;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Reads the points of db.querySql once at start (columns lon and lat, plus the configured
 * priorityField and field1..3), then answers a tile of level l (256 pixels, 360/2^l degrees wide
 * from -180, 90) with the features whose point falls in it. Up to maxZoom, points closer than radius
 * pixels at that level are merged into the first of them (highest priority first, else in query
 * order), which gets their count; above maxZoom every point is its own feature.
 * A feature: {"lon":..,"lat":..,"count":n,"<field>":value..}.
 */
public class PoiCluster {

    private static final int TILE_SIZE = 256;

    // a point of the query: its place, priority and the configured fields
    private record Poi(double lon, double lat, double priority, JSONObject attributes) {
    }

    private final List<Poi> points = new ArrayList<>();
    private final int maxZoom;
    private final int radius;
    // clusters of each level: {index of the point that stands for it, count}
    private final Map<Integer, List<int[]>> levels = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        JSONObject config = JSONUtil.parseObj(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        PoiCluster cluster = new PoiCluster(config);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), config.getInt("serverPort")), 0);
        server.createContext("/json", cluster::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        // end with the program that started it
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
    }

    PoiCluster(JSONObject config) throws Exception {
        maxZoom = config.getInt("maxZoom");
        radius = config.getInt("radius");
        JSONObject db = config.getJSONObject("db");
        if (!"pg".equals(db.getStr("type"))) {
            throw new IllegalArgumentException("unsupported database type: " + db.getStr("type"));
        }
        // port is -1 when the data source's URL names none
        int port = db.getInt("port");
        String url = "jdbc:postgresql://" + db.getStr("host") + (port > 0 ? ":" + port : "") + "/" + db.getStr("database");
        List<String> fields = new ArrayList<>();
        for (String key : new String[]{"priorityField", "field1", "field2", "field3"}) {
            String field = db.getStr(key);
            // the publisher writes "null" for a field that is not set
            if (field != null && !field.isEmpty() && !"null".equals(field)) {
                fields.add(field);
            }
        }
        String priority = db.getStr("priorityField");
        try (Connection conn = DriverManager.getConnection(url, db.getStr("user"), db.getStr("password"));
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(db.getStr("querySql"))) {
            while (rs.next()) {
                JSONObject attributes = new JSONObject();
                for (String field : fields) {
                    attributes.set(field, rs.getObject(field));
                }
                points.add(new Poi(rs.getDouble("lon"), rs.getDouble("lat"),
                        priority == null ? 0 : rs.getDouble(priority), attributes));
            }
        }
        // highest priority first; the sort is stable, so equal ones keep the query order
        points.sort(Comparator.comparingDouble(Poi::priority).reversed());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            body = tile(Integer.parseInt(query.get("x")), Integer.parseInt(query.get("y")),
                    Integer.parseInt(query.get("l"))).toString();
        } catch (RuntimeException e) {
            status = 400;
            body = "bad request: " + e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json;charset=UTF-8" : "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    JSONArray tile(int x, int y, int l) {
        double res = 360 / Math.pow(2, l) / TILE_SIZE;
        JSONArray features = new JSONArray();
        for (int[] c : levels.computeIfAbsent(Math.min(l, maxZoom + 1), k -> cluster(res, k <= maxZoom ? radius : 0))) {
            Poi poi = points.get(c[0]);
            if (Math.floor(px(poi, res) / TILE_SIZE) == x && Math.floor(py(poi, res) / TILE_SIZE) == y) {
                JSONObject feature = new JSONObject().set("lon", poi.lon()).set("lat", poi.lat()).set("count", c[1]);
                feature.putAll(poi.attributes());
                features.add(feature);
            }
        }
        return features;
    }

    // greedy merge on a grid of radius-sized cells, so only the 3 x 3 cells around a point are searched
    private List<int[]> cluster(double res, int r) {
        List<int[]> clusters = new ArrayList<>();
        if (r <= 0) {
            for (int i = 0; i < points.size(); i++) {
                clusters.add(new int[]{i, 1});
            }
            return clusters;
        }
        Map<Long, List<Integer>> grid = new HashMap<>();
        for (int i = 0; i < points.size(); i++) {
            grid.computeIfAbsent(cell(px(points.get(i), res), py(points.get(i), res), r), k -> new ArrayList<>()).add(i);
        }
        boolean[] merged = new boolean[points.size()];
        for (int i = 0; i < points.size(); i++) {
            if (merged[i]) {
                continue;
            }
            merged[i] = true;
            int count = 1;
            double x = px(points.get(i), res);
            double y = py(points.get(i), res);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int j : grid.getOrDefault(cell(x + dx * r, y + dy * r, r), List.of())) {
                        if (!merged[j] && Math.hypot(px(points.get(j), res) - x, py(points.get(j), res) - y) < r) {
                            merged[j] = true;
                            count++;
                        }
                    }
                }
            }
            clusters.add(new int[]{i, count});
        }
        return clusters;
    }

    private static long cell(double x, double y, int r) {
        return (long) Math.floor(x / r) * 0x100000000L + (long) Math.floor(y / r);
    }

    private static double px(Poi poi, double res) {
        return (poi.lon() + 180) / res;
    }

    private static double py(Poi poi, double res) {
        return (90 - poi.lat()) / res;
    }
}
