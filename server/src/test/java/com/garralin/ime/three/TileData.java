/*
 * Builds the tile fixtures the tests share: a MongoDB database "tiles" with a TBTILE_META
 * collection and one collection per dataset, plus temporary MBTiles SQLite files. Every stored
 * tile holds the UTF-8 bytes of "dataset/key" from data(), so a test can rebuild the expected
 * bytes instead of keeping them. mongo() seeds the database only once per JVM, guarded by the
 * static done flag, while mbtiles() writes a new file on every call. post() and source() call the
 * admin REST endpoints through MockMvc to register these stores as data sources.
 */
package com.garralin.ime.three;

import cn.hutool.json.JSONUtil;

import com.garralin.ime.TestMongo;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.bson.Document;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * 瓦片测试数据: MongoDB 库 tiles (TBTILE_META 与各数据集的瓦片集合) 和用 sqlite-jdbc 写的 MBTiles 文件.
 * 瓦片内容为 "数据集/key" 的字节, 见 data().
 */
public final class TileData {

    /**
     * The same connection string is used to seed the database in mongo() and to register the Mongo
     * data source, so the service reads exactly what the fixtures wrote.
     */
    public static final String URI = TestMongo.uri("tiles");

    /** 3D Tiles 根节点的 transform, 聚合服务的 tileset_merge.json 中去掉 */
    static final String TRANSFORM = "\"transform\":[1,0,0,0,0,1,0,0,0,0,1,0,10,20,30,1]";

    /**
     * Set only after every insert in mongo() has finished; it stays false if seeding throws.
     */
    private static boolean done;

    private TileData() {
    }

    /** 调用管理接口; 出错时响应内容为空 */
    public static String post(MockMvc mvc, String path, String... params) throws Exception {
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post("/rest/admin/" + path);
        // Extra arguments are read as name, value pairs, so post(mvc, "x", "name", "a") sends
        // name=a; an odd count makes params[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        // The HTTP status is not checked, so callers judge success only by whether the body is
        // empty.
        return mvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    /** 注册瓦片数据源 (cate 3), 返回其 id */
    public static String source(MockMvc mvc, int type, String connParams) throws Exception {
        // Name and cate are fixed; the tests pass type 2 with the Mongo URI and type 3 with an
        // MBTiles file path as connParams.
        String body = post(mvc, "datasource", "name", "tiles", "type", String.valueOf(type), "cate", "3", "connParams", connParams);
        return JSONUtil.parseObj(body).getByPath("result.id", String.class);
    }

    /**
     * For example, data("tiles_anno", "1_2_3") gives the 16 bytes of "tiles_anno/1_2_3".
     */
    public static byte[] data(String dataset, String key) {
        return (dataset + "/" + key).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 地形 tiles_terrain_a (层级 3,4,5) 与 tiles_terrain_b (2,3,6), 注记 tiles_anno, 模型 tiles_model,
     * 倾斜模型 tiles_city (根 tileset 与两个嵌套文件 data/tileset.json, data/0.b3dm) 与 tiles_town (根节点带 content)
     */
    public static synchronized void mongo() {
        // The early return inside the synchronized method stops the @BeforeEach call of each test
        // from inserting the metadata and tiles again.
        if (done) return;
        try (MongoClient client = MongoClients.create(URI)) {
            MongoDatabase db = client.getDatabase("tiles");
            // Only the two terrain datasets and the annotation dataset get levels, LODs and
            // extents; tiles_anno has null tags, and the model and oblique entries carry only name
            // and type.
            db.getCollection("TBTILE_META").insertMany(java.util.List.of(
                    meta("tiles_terrain_a", "地形", "3,4,5", lods(3, 4, 5, 6), 100, 20, 110, 30, tags(100, 20, 110, 30, 3, 5, 2, 1)),
                    meta("tiles_terrain_b", "地形", "2,3,6", lods(2, 3, 6), 105, 15, 120, 25, tags(105, 15, 120, 25, 2, 6, 3, 2)),
                    meta("tiles_anno", "注记", "3", lods(3), 100, 20, 110, 30, null),
                    new Document("F_TableName", "tiles_model").append("F_TileType", "模型"),
                    new Document("F_TableName", "tiles_city").append("F_TileType", "倾斜模型"),
                    new Document("F_TableName", "tiles_town").append("F_TileType", "倾斜模型")));
            // Keys read row_col_level, so "4_8_4" is row 4, column 8, level 4.
            tiles(db, "tiles_terrain_a", "1_2_3", "4_8_4");
            // Level 2 exists only in tiles_terrain_b, so a merged service can serve 0_1_2 only
            // from this dataset.
            tiles(db, "tiles_terrain_b", "0_1_2");
            tiles(db, "tiles_anno", "1_2_3");
            tiles(db, "tiles_model", "m1");
            // The root of tiles_city carries TRANSFORM and a single child that points at the
            // nested data/tileset.json stored below.
            tileset(db, "tiles_city", "{\"asset\":{\"version\":\"1.0\"},\"root\":{" + TRANSFORM
                    + ",\"geometricError\":100,\"children\":[{\"content\":{\"uri\":\"data/tileset.json\"}}]}}");
            tiles(db, "tiles_city", "data/tileset.json", "data/0.b3dm");
            // tiles_town has no children; its root points at its own content town.b3dm, which is
            // never stored as a tile.
            tileset(db, "tiles_town", "{\"asset\":{\"version\":\"1.0\"},\"root\":{" + TRANSFORM
                    + ",\"geometricError\":50,\"content\":{\"uri\":\"town.b3dm\"}}}");
        }
        done = true;
    }

    /**
     * MBTiles 文件 (metadata, map, images), 层级 "3,4,5", 一个瓦片 1_2_3 (行_列_层级)
     */
    public static String mbtiles(String name, String tileType) throws Exception {
        // A new temporary directory on each call keeps files with the same name apart.
        File file = new File(Files.createTempDirectory("tiles").toFile(), name + ".mbtiles");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file); Statement st = c.createStatement()) {
            st.execute("create table metadata (name text, value text)");
            st.execute("create table map (zoom_level int, tile_column int, tile_row int, tile_id text)");
            st.execute("create table images (tile_data blob, tile_id text)");
            // As with tiles_terrain_a, lodinfos reach level 6 while levels lists only 3 to 5.
            String[][] rows = {{"name", name}, {"tiletype", tileType}, {"levels", "3,4,5"}, {"lodinfos", lods(3, 4, 5, 6)},
                    {"bounds", "100,20,110,30"}};
            try (PreparedStatement ps = c.prepareStatement("insert into metadata values (?, ?)")) {
                for (String[] r : rows) {
                    ps.setString(1, r[0]);
                    ps.setString(2, r[1]);
                    ps.executeUpdate();
                }
            }
            // This map row is zoom 3, column 2, row 1, and tile_id t1 joins it to the single
            // images row. That makes key 1_2_3 the only tile; a zoom 4 key such as 1_2_4 finds
            // nothing.
            st.execute("insert into map values (3, 2, 1, 't1')");
            try (PreparedStatement ps = c.prepareStatement("insert into images values (?, 't1')")) {
                ps.setBytes(1, data(name, "1_2_3"));
                ps.executeUpdate();
            }
        }
        return file.getPath();
    }

    /** 比例尺 64000/2^level, 分辨率 0.16/2^level */
    static String lods(int... levels) {
        // The separator is added only once the builder holds more than "[". For lods(3), 1 << 3 =
        // 8 gives Scale 64000.0 / 8 = 8000.0 and Resolution 0.16 / 8 = 0.02; LevelID is written as
        // the string "3".
        StringBuilder sb = new StringBuilder("[");
        for (int l : levels) {
            sb.append(sb.length() > 1 ? "," : "").append(String.format("{\"LevelID\":\"%d\",\"Scale\":%s,\"Resolution\":%s}",
                    l, 64000.0 / (1 << l), 0.16 / (1 << l)));
        }
        return sb.append("]").toString();
    }

    /** layer.json, 每层一个范围, endY 标记来自哪个数据集 */
    private static String tags(double x0, double y0, double x1, double y1, int minzoom, int maxzoom, int levels, int mark) {
        // Builds one range per index from 0 to levels - 1, with endX equal to the index and endY
        // equal to mark. For example, tags(..., 3, 2) yields three ranges with endX 0, 1 and 2,
        // each with endY 2.
        StringBuilder available = new StringBuilder();
        for (int i = 0; i < levels; i++) {
            available.append(i > 0 ? "," : "").append(String.format("[{\"startX\":0,\"startY\":0,\"endX\":%d,\"endY\":%d}]", i, mark));
        }
        return String.format("{\"tilejson\":\"2.1.0\",\"format\":\"heightmap-1.0\",\"bounds\":[%s,%s,%s,%s],\"minzoom\":%d,\"maxzoom\":%d,\"available\":[%s]}", x0, y0, x1, y1, minzoom, maxzoom, available);
    }

    /**
     * A null tags argument is stored as a null F_Tags field.
     */
    private static Document meta(String name, String type, String levels, String lods,
                                 double x0, double y0, double x1, double y1, String tags) {
        return new Document("F_TableName", name).append("F_TileType", type).append("F_Levels", levels).append("F_LodInfos", lods)
                .append("F_Xmin", x0).append("F_Ymin", y0).append("F_Xmax", x1).append("F_Ymax", y1).append("F_Tags", tags);
    }

    /**
     * One document per key, in the shape {key, data}.
     */
    private static void tiles(MongoDatabase db, String dataset, String... keys) {
        for (String key : keys) {
            db.getCollection(dataset).insertOne(new Document("key", key).append("data", data(dataset, key)));
        }
    }

    /**
     * The root tileset is stored as UTF-8 bytes under the fixed key "tileset.json", in the same
     * shape as other tiles.
     */
    private static void tileset(MongoDatabase db, String dataset, String json) {
        db.getCollection(dataset).insertOne(new Document("key", "tileset.json").append("data", json.getBytes(StandardCharsets.UTF_8)));
    }
}
