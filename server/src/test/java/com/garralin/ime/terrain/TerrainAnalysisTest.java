/*
 * Writes two terrain tile sets to an in-process MongoDB, registers one datasource and publishes
 * two terrain services over it. It then checks IThreeService heights, slope and aspect, line
 * profiles, elevation statistics, earthwork volumes and slope/aspect images against values worked
 * out from the known tile contents. Each tile holds a 16-byte little-endian header and
 * zlib-compressed 33×33 shorts, and a height is base + scale × sample. The PER_CLASS lifecycle
 * lets the non-static setup run once with injected beans. The image test first deletes cached
 * rasters in the system temp directory, because analyst reuses files named from the service and
 * polygon.
 */
package com.garralin.ime.terrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.ZipUtil;

import com.garralin.ime.TestMongo;
import com.garralin.ime.core.constants.TileType;
import com.garralin.ime.core.entity.DataSource;
import com.garralin.ime.core.service.IDataSourceService;
import com.garralin.ime.three.domain.DemInfo;
import com.garralin.ime.three.domain.DemStatistic;
import com.garralin.ime.three.domain.EarthWork;
import com.garralin.ime.three.domain.TerrainResolutions;
import com.garralin.ime.three.service.IThreeService;
import com.google.common.hash.Hashing;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTReader;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Terrain analyses behind the licence check: a terrain service over two level-5 tiles in MongoDB, the tilted
 * plane 4_26_5 (h = 100 + 2000 per column east + 1000 per row south) and south of it the flat
 * tile 5_26_5 (50 m), and a second service terrain_flat over the same tiles at 300 m. The datasets list
 * levels 4,5 but have tiles at 5 only.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TerrainAnalysisTest {

    private static final String NAME = "terrain_dem";
    // the same two tiles flat at 300 m
    private static final String FLAT = "terrain_flat";
    /**
     * The level-5 resolution; the metadata gives level 4 twice this value.
     */
    private static final double RES = TerrainResolutions.getResolution(5);

    @Resource
    private IThreeService threeService;
    @Resource
    private IDataSourceService dataSourceService;
    @Resource
    private ConfigurableEnvironment env;

    @BeforeAll
    void publish() {
        String uri = TestMongo.uri("terrain");
        try (MongoClient client = MongoClients.create(uri)) {
            MongoDatabase db = client.getDatabase("terrain");
            // Both services share one metadata collection, with the extent 112.5 to 123.75 east
            // and 22.5 to 45 north.
            db.getCollection("TBTILE_META").insertMany(List.of(meta(NAME), meta(FLAT)));
            // With scale 4, the sample 500 j + 250 i gives h = 100 + 2000 j + 1000 i, where j is
            // the column east and i the row south. The largest sample, 24000, fits in a short.
            // Tile 5_26_5 has all-zero samples, so it is flat at its base of 50 m.
            db.getCollection(NAME).insertMany(List.of(tile("4_26_5", 100, 4, (i, j) -> 500 * j + 250 * i),
                    tile("5_26_5", 50, 1, (i, j) -> 0)));
            // Both FLAT tiles have base 300, scale 1 and zero samples, so every height is 300 m.
            db.getCollection(FLAT).insertMany(List.of(tile("4_26_5", 300, 1, (i, j) -> 0), tile("5_26_5", 300, 1, (i, j) -> 0)));
        }
        DataSource ds = new DataSource();
        ds.setName(NAME);
        ds.setType(2);
        ds.setCate(3);
        ds.setConnParams(uri);
        String id = dataSourceService.save(ds).getId();
        // The dataset argument equals the collection name the tiles were written to.
        threeService.publish(NAME, NAME, TileType.Terrain.name, id, NAME, "");
        threeService.publish(FLAT, FLAT, TileType.Terrain.name, id, FLAT, "");
    }

    private static Document meta(String name) {
        // The resolutions are spliced into the JSON as decimal text; level 4 is coarser by a
        // factor of 2.
        return new Document("F_TableName", name).append("F_TileType", TileType.Terrain.name).append("F_Levels", "4,5")
                .append("F_LodInfos", "[{\"LevelID\":4,\"Scale\":0,\"Resolution\":" + RES * 2 + "},{\"LevelID\":5,\"Scale\":0,\"Resolution\":" + RES + "}]")
                .append("F_Xmin", 112.5).append("F_Ymin", 22.5).append("F_Xmax", 123.75).append("F_Ymax", 45.0);
    }

    /** header: block size, float base, double scale (little-endian), then the zlib'd 33×33 shorts */
    private static Document tile(String key, float base, double scale, IntBinaryOperator sample) {
        // 33 × 33 shorts × 2 bytes = 2178 bytes.
        ByteBuffer heights = ByteBuffer.allocate(33 * 33 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 33; i++)
            for (int j = 0; j < 33; j++)
                heights.putShort((short) sample.applyAsInt(i, j));
        byte[] zip = ZipUtil.zlib(heights.array(), 9);
        // The header is 16 bytes: a 4-byte int, a 4-byte float and an 8-byte double.
        ByteBuffer data = ByteBuffer.allocate(16 + zip.length).order(ByteOrder.LITTLE_ENDIAN);
        // The leading int is the uncompressed length, 2178, not the length of the zlib data.
        data.putInt(heights.capacity()).putFloat(base).putDouble(scale).put(zip);
        return new Document("key", key).append("data", data.array());
    }

    // the plane between its samples, which lie edge to edge 11.25° / 32 apart from (112.5, 45)
    private static double plane(double lon, double lat) {
        // For example, plane(113, 40) = 100 + 2000 × 1.4222 + 1000 × 14.2222 ≈ 17166.7 m.
        return 100 + 2000 * (lon - 112.5) / 11.25 * 32 + 1000 * (45 - lat) / 11.25 * 32;
    }

    private static Polygon polygon(String wkt) throws Exception {
        return (Polygon) new WKTReader().read(wkt);
    }

    @Test
    void heightsSlopeAndAspectAtPointsOnTheEndLevel() {
        // Level −1 asks for the end level, and the final true requests slope and aspect. The
        // fourth point, at 100° east, lies outside the extent.
        List<DemInfo> r = threeService.getHeight(NAME, -1, List.of(new double[]{115, 40}, new double[]{118.3, 37.2},
                new double[]{121, 43}, new double[]{100, 40}), true);
        // The first three points lie in the tilted tile, which spans 45 down to 33.75 north.
        for (DemInfo d : r.subList(0, 3)) {
            // A tolerance of 0.05 m allows only the rounding of the interpolated height.
            assertEquals(plane(d.getX(), d.getY()), d.getElevation(), 0.05);
            // rising 2000 m east and 1000 m south per sample of RES° (111319.49079 m a degree)
            assertEquals(Math.toDegrees(Math.atan(Math.hypot(2000, 1000) / (RES * 111319.49079))), d.getSlope(), 1e-9);
            // downhill to the north-west: atan2(north, east) = 180° - atan(1/2)
            assertEquals(180 - Math.toDegrees(Math.atan(0.5)), d.getAspect(), 1e-9);
        }
        assertEquals(100, r.get(3).getX());
        // A point without data keeps its coordinates and gets a null elevation.
        assertNull(r.get(3).getElevation());
    }

    @Test
    void profileSamplesEveryToleranceAndTheEnd() throws Exception {
        // 0.045° long: samples at 0, 0.01 … 0.04, then the end point
        LineString line = (LineString) new WKTReader().read("LINESTRING (113 40, 113.027 40.036)");
        // This samples at level 5 every 0.01°, without slope and aspect.
        List<DemInfo> r = threeService.profile(NAME, 5, line, 0.01, false);
        assertEquals(6, r.size());
        assertEquals(113.027, r.get(5).getX());
        assertEquals(40.036, r.get(5).getY());
        for (int k = 0; k < 6; k++) {
            DemInfo d = r.get(k);
            // The line runs 0.6 in x for each unit of its length (0.027 / 0.045), so sample k sits
            // at x = 113 + 0.006 k, and the last is the end point itself.
            assertEquals(k < 5 ? 113 + k * 0.006 : 113.027, d.getX(), 1e-9);
            assertEquals(plane(d.getX(), d.getY()), d.getElevation(), 0.05);
        }
    }

    @Test
    void statisticInBboxAndPolygon() {
        // the box holds columns 2..6 and rows 10..14 of the plane
        DemStatistic box = threeService.statistic(NAME, 5, new Envelope(113.2, 114.7, 40, 41.5), null);
        assertEquals(14100, box.getMinElevation(), 1e-6);
        assertEquals(26100, box.getMaxElevation(), 1e-6);
        assertEquals(20100, box.getMeanElevation(), 1e-6);
        // the triangle keeps the 15 of them with (column - 2) + (row - 10) <= 4
        DemStatistic tri = threeService.statistic(NAME, 5, null, "POLYGON ((113.2 41.5, 114.7 41.5, 113.2 40, 113.2 41.5))");
        assertEquals(14100, tri.getMinElevation(), 1e-6);
        assertEquals(22100, tri.getMaxElevation(), 1e-6);
        // Within the triangle, column − 2 and row − 10 each average 20 / 15 = 4/3, so the mean is
        // 100 + 2000 × 10/3 + 1000 × 34/3 = 18100; the maximum is column 6, row 10, at 22100.
        assertEquals(18100, tri.getMeanElevation(), 1e-6);

        DemStatistic none = threeService.statistic(NAME, 5, new Envelope(100, 101, 36, 37), null);
        // With no samples, the minimum and maximum keep their starting sentinels, and the mean is
        // null.
        assertEquals(100000, none.getMinElevation());
        assertEquals(-100000, none.getMaxElevation());
        assertNull(none.getMeanElevation());
    }

    @Test
    void earthworkVolumes() throws Exception {
        // R²·Δλ·(sin φ2 − sin φ1), the area of a lon/lat box
        double r2 = 6371009d * 6371009;
        // The area is about 1.086e10 m² for 115..116 east and 28..29 north.
        double flatArea = r2 * Math.toRadians(1) * (Math.sin(Math.toRadians(29)) - Math.sin(Math.toRadians(28)));
        // That square lies on the flat 50 m tile; a target of 80 m means 30 m of fill everywhere
        // and no dig.
        EarthWork flat = threeService.earthwork(NAME, 5, 1024, 0, 80, polygon("POLYGON ((115 28, 116 28, 116 29, 115 29, 115 28))"));
        // A tolerance of 0.5% allows for the sampled grid against the exact spherical area.
        assertEquals(flatArea * 30, flat.getFillVolume(), flatArea * 30 * 0.005);
        assertEquals(0, flat.getDigVolume());

        // the box holds columns 5..10 and rows 15..20 of the plane (spaced RES here): 25100..40100, mean 32600
        double area = r2 * Math.toRadians(2) * (Math.sin(Math.toRadians(40)) - Math.sin(Math.toRadians(38)));
        EarthWork tilted = threeService.earthwork(NAME, 5, 1024, 0, 30000, polygon("POLYGON ((114 38, 116 38, 116 40, 114 40, 114 38))"));
        assertEquals(25100, tilted.getMinHeight(), 1e-6);
        assertEquals(40100, tilted.getMaxHeight(), 1e-6);
        assertTrue(tilted.getDigVolume() > 0 && tilted.getFillVolume() > 0);
        // With a mean height of 32600 against a target of 30000, the net dig depth is 2600 m over
        // the area of about 3.84e10 m².
        assertEquals(area * 2600, tilted.getDigVolume() - tilted.getFillVolume(), area * 2600 * 0.005);

        Polygon outside = polygon("POLYGON ((100 36, 101 36, 101 37, 100 37, 100 36))");
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> threeService.earthwork(NAME, 5, 1024, 0, 0, outside));
        assertEquals("当前范围无数据", e.getMessage());
    }

    private static BufferedImage png(byte[] data) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    private static int darkPixels(BufferedImage img, int fromY, int toY) {
        int n = 0;
        for (int y = fromY; y < toY; y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xff) < 0x80)
                    n++;
        return n;
    }

    @Test
    void slopeAndAspectPictures() throws Exception {
        // north half on the plane (3.4°: class 2-6, cyan, arrows), south half on the flat tile (blue, no aspect)
        Polygon square = polygon("POLYGON ((114 30, 122 30, 122 38, 114 38, 114 30))");
        // This rebuilds the cache key: the level, an underscore, then the SHA-256 hex of the
        // service name followed by the polygon's WKT.
        String name = "5_" + Hashing.sha256().hashString(NAME + square.toText().trim(), StandardCharsets.UTF_8);
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // The cached rasters are deleted so this run draws new ones, whatever an earlier run left
        // behind.
        new File(tmp, "slope_" + name + ".tif").delete();
        new File(tmp, "aspect_" + name + ".tif").delete();

        byte[] slope = threeService.analyst(NAME, 5, 400, 0, square, "slope");
        BufferedImage img = png(slope);
        assertEquals(400, img.getWidth());
        assertEquals(400, img.getHeight());
        // The 400-pixel image puts row 100 in the north half of the square and row 300 in the
        // south half.
        assertEquals(0x00ffff, img.getRGB(200, 100) & 0xffffff);
        assertEquals(0x0000ff, img.getRGB(200, 300) & 0xffffff);
        // a second request draws the rasters already there and writes no new points
        File slopeCsv = new File(tmp, "slope_" + name + ".csv");
        // The assertion also proves that the first call wrote the CSV.
        assertTrue(slopeCsv.delete());
        assertArrayEquals(slope, threeService.analyst(NAME, 5, 400, 0, square, "slope"));
        assertFalse(slopeCsv.exists());

        BufferedImage aspect = png(threeService.analyst(NAME, 5, 400, 0, square, "aspect"));
        assertEquals(400, aspect.getWidth());
        // The rows around the middle, 190 to 210, are skipped, where the two tiles meet.
        assertTrue(darkPixels(aspect, 0, 190) > 0);
        assertEquals(0, darkPixels(aspect, 210, 400));

        BufferedImage all = png(threeService.analyst(NAME, 5, 400, 0, square, "all"));
        assertEquals(400, all.getWidth());
        assertTrue(darkPixels(all, 0, 190) > 0);
        // "all" draws both: dark arrows in the north and blue slope colour in the south.
        assertEquals(0x0000ff, all.getRGB(200, 300) & 0xffffff);

        // another service draws its own rasters of the same square: flat, all blue
        assertEquals(0x0000ff, png(threeService.analyst(FLAT, 5, 400, 0, square, "slope")).getRGB(200, 100) & 0xffffff);
    }

    @Test
    void analystFailsWithoutDataOrGdal() throws Exception {
        Polygon outside = polygon("POLYGON ((100 36, 101 36, 101 37, 100 37, 100 36))");
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> threeService.analyst(NAME, 5, 400, 0, outside, "slope"));
        assertEquals("当前区域无高程数据，坡度坡向分析失败", e.getMessage());

        // A property source added first overrides garralin.gdal.home. The same request that just
        // failed for lack of data now fails with the configuration message, so that check runs
        // before the data check.
        env.getPropertySources().addFirst(new MapPropertySource("terrain_noGdal", Map.of("garralin.gdal.home", "/nonexistent")));
        try {
            e = assertThrows(RuntimeException.class, () -> threeService.analyst(NAME, 5, 400, 0, outside, "slope"));
            assertEquals("系统配置错误，坡度坡向分析失败", e.getMessage());
        } finally {
            // The override is removed in finally, so other tests see the configured GDAL home
            // again.
            env.getPropertySources().remove("terrain_noGdal");
        }
    }
}
