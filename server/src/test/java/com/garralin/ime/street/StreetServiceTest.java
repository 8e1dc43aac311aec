/*
 * Seeds an in-process MongoDB with a street-view dataset "city": a registry entry, three panoramas
 * A, B and C whose links are stored as JSON strings, and two tiles each for A (PNG) and B (JPG).
 * It then registers a datasource and publishes street-city through the admin routes. Setup runs
 * before each test but returns at once once the static dsId is set, so the data and the published
 * service are shared by every test. The tests call IStreetService directly for nearest, meta and
 * tile reads and for publish, update and delete rules, and use MockMvc for the stop/start/delete
 * cycle, the config route, and the licence refusal of the public street routes.
 */
package com.garralin.ime.street;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.garralin.ime.TestMongo;
import com.garralin.ime.core.entity.ServiceStreet;
import com.garralin.ime.core.exception.ServiceDuplicatedException;
import com.garralin.ime.core.exception.ServiceNotExistException;
import com.garralin.ime.core.service.IServiceMetaService;
import com.garralin.ime.street.domain.StreetMeta;
import com.garralin.ime.street.domain.StreetTile;
import com.garralin.ime.street.service.IStreetService;
import com.jayway.jsonpath.JsonPath;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Street view: a dataset of three panoramas in the in-process MongoDB, registered and
 * published through the admin routes; reads begin behind the licence check, at IStreetService
 */
@SpringBootTest
@AutoConfigureMockMvc
class StreetServiceTest {

    private static final String NAME = "street-city";
    /**
     * Real 2×2 images are encoded once, so tile bytes can be compared exactly and their reported
     * type told apart.
     */
    private static final byte[] PNG = image("png"), JPG = image("jpg");
    /**
     * JUnit creates a new instance for each test, so only a static field survives between tests;
     * null means setup has not run yet.
     */
    private static String dsId;

    @Resource
    private MockMvc mvc;
    @Resource
    private IStreetService streetService;
    @Resource
    private IServiceMetaService metaService;

    @BeforeEach
    void loadOnce() throws Exception {
        if (dsId != null) {
            return;
        }
        String uri = TestMongo.uri("street");
        try (MongoClient client = MongoClients.create(uri)) {
            MongoDatabase db = client.getDatabase("street");
            // The registry entry names dataset "city"; that dataset's collections carry the city_
            // prefix.
            db.getCollection("TBSTREET_META").insertOne(new Document("F_Dataset", "city"));
            // Panorama A links to B at heading 90; f_links is a JSON string, not an embedded
            // array.
            db.getCollection("city_METADATA").insertOne(pano("A", 116.400, 39.90).append("f_links", "[{\"panoid\":\"B\",\"heading\":90}]"));
            // Panorama B lies 0.002° east of A and links back to A (heading 270) and on to C
            // (heading 0).
            db.getCollection("city_METADATA").insertOne(pano("B", 116.402, 39.90)
                    .append("f_links", "[{\"panoid\":\"A\",\"heading\":270},{\"panoid\":\"C\",\"heading\":0}]"));
            // Panorama C lies 0.05° north of B and has neither links nor tiles.
            db.getCollection("city_METADATA").insertOne(pano("C", 116.402, 39.95));
            // Each of A and B gets tiles at x 0 and y 0 and 1.
            for (int y = 0; y < 2; y++) {
                db.getCollection("city_TILE").insertOne(new Document("f_panoid", "A").append("f_x", 0).append("f_y", y).append("f_data", PNG));
                db.getCollection("city_TILE").insertOne(new Document("f_panoid", "B").append("f_x", 0).append("f_y", y).append("f_data", JPG));
            }
        }
        // The datasource points at the same MongoDB URI; the new id is read from result.id in the
        // JSON response.
        String ds = mvc.perform(post("/rest/admin/datasource").param("name", "street-city").param("type", "2")
                .param("cate", "3").param("connParams", uri)).andReturn().getResponse().getContentAsString();
        dsId = JsonPath.read(ds, "$.result.id");
        publish(NAME);
    }

    @Test
    void nearestIsTheCloserPanoramaWithinTheBox() {
        // At 116.4013, A is 0.0013° away and B only 0.0007°, so B wins; at 116.42, B is 0.018°
        // away and nothing is found, which gives null.
        StreetMeta meta = streetService.getNearest(NAME, 116.4013, 39.9);
        assertEquals("B", meta.getPanoid());
        // Links keep their stored order: index 0 is A at heading 270, and index 1 is C.
        assertEquals("C", meta.getLinks().get(1).getPanoid());
        assertEquals(270, meta.getLinks().get(0).getHeading());
        assertNull(streetService.getNearest(NAME, 116.42, 39.9));
    }

    @Test
    void metaByPanoid() {
        StreetMeta meta = streetService.getMeta(NAME, "A");
        assertEquals(116.4, meta.getLng());
        assertEquals("B", meta.getLinks().get(0).getPanoid());
    }

    @Test
    void tileBytesWithTheirType() {
        StreetTile png = streetService.getTile(NAME, "A", 0, 1);
        assertArrayEquals(PNG, png.getData());
        // The reported type matches the format each panorama's tiles were encoded in.
        assertEquals("png", png.getType());
        StreetTile jpg = streetService.getTile(NAME, "B", 0, 0);
        assertArrayEquals(JPG, jpg.getData());
        assertEquals("jpg", jpg.getType());
        // There is no tile at x 1, so the result is null rather than an exception.
        assertNull(streetService.getTile(NAME, "A", 1, 0));
    }

    @Test
    void unknownServiceName() {
        // Each of the three reads rejects an unpublished name with ServiceNotExistException.
        assertThrows(ServiceNotExistException.class, () -> streetService.getNearest("street-none", 116.4, 39.9));
        assertThrows(ServiceNotExistException.class, () -> streetService.getMeta("street-none", "A"));
        assertThrows(ServiceNotExistException.class, () -> streetService.getTile("street-none", "A", 0, 0));
    }

    @Test
    void publishRefusesAnExistingNameAndAMissingDataset() {
        // Republishing NAME is a duplicate. Dataset "town" has no collections, so publishing it
        // throws, and the check below shows that no service record was left.
        assertThrows(ServiceDuplicatedException.class, () -> streetService.publish(NAME, null, dsId, "city", null));
        assertThrows(RuntimeException.class, () -> streetService.publish("street-nodata", null, dsId, "town", null));
        assertFalse(metaService.isServiceExist("street-nodata"));
    }

    @Test
    void updateKeepsOldValuesForBlankArguments() throws Exception {
        publish("street-update");
        // Each of the four arguments is blank or null, so every stored value set by publish must
        // survive.
        streetService.update("street-update", " ", null, "", null);
        ServiceStreet s = metaService.getStreetService("street-update");
        assertEquals("city", s.getDatasetName());
        assertEquals("alias", s.getAlias());
        assertEquals("description", s.getDescription());
        assertEquals(dsId, s.getDataSource().getId());
        // The status stays 1, the value publish gave it.
        assertEquals(1, s.getStatus());
    }

    @Test
    void stopStartDelete() throws Exception {
        publish("street-cycle");
        // Each admin step is checked both in the JSON answer and in the stored record.
        mvc.perform(post("/rest/admin/street-cycle/stop")).andExpect(jsonPath("$.result.status").value(0));
        assertEquals(0, metaService.getServiceByName("street-cycle").getStatus());
        mvc.perform(post("/rest/admin/street-cycle/start")).andExpect(jsonPath("$.result.status").value(1));
        assertEquals(1, metaService.getServiceByName("street-cycle").getStatus());
        // A separate name is cycled and deleted, so NAME stays published for the other tests.
        mvc.perform(post("/rest/admin/street-cycle/delete")).andExpect(jsonPath("$.status").value("ok"));
        assertFalse(metaService.isServiceExist("street-cycle"));
    }

    @Test
    void configHoldsDatasetAndDataSource() throws Exception {
        // The config route returns a list whose first item holds the dataset name and the
        // datasource id.
        mvc.perform(get("/rest/admin/" + NAME + "/config"))
                .andExpect(jsonPath("$.result[0].dataset").value("city"))
                .andExpect(jsonPath("$.result[0].source.id").value(dsId));
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void routesAreRefusedByTheLicence(CapturedOutput output) throws Exception {
        // All three street routes answer an empty body once the licence refuses them.
        for (String route : new String[] {"nearest?lng=116.4&lat=39.9", "meta?panoid=A", "data?panoid=A&x=0&y=0"}) {
            mvc.perform(get("/rest/" + NAME + "/street/" + route)).andExpect(content().string(""));
        }
        // Exactly three matches show one refusal per route.
        assertEquals(3, StringUtils.countMatches(output.getOut(), "No licence is granted"));
    }

    private void publish(String name) throws Exception {
        // A freshly published service answers status 1; the alias and description values here are
        // the ones the update test expects to keep.
        mvc.perform(post("/rest/admin/street/publish").param("name", name).param("alias", "alias")
                .param("datasource", dsId).param("dataset", "city").param("description", "description"))
                .andExpect(jsonPath("$.result.status").value(1));
    }

    private static Document pano(String panoid, double lng, double lat) {
        return new Document("f_panoid", panoid).append("f_lng", lng).append("f_lat", lat);
    }

    private static byte[] image(String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), format, out);
        } catch (IOException e) {
            // An in-memory stream reports IOException only in theory; wrapping it unchecked lets
            // the method run in a static initialiser.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
