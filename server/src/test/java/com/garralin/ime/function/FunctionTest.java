/*
 * Calls the geometry and coordinate-transform routes through MockMvc and reads each result back as
 * JTS geometry for numeric checks. Buffers are compared by envelope, intersection by topological
 * equality, union by area and text, and the transforms by known offsets and by a round trip back
 * to WGS-84. A point outside China must pass all three transform routes unchanged.
 */
package com.garralin.ime.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.json.JSONUtil;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Buffer, intersection, union and the WGS-84/GCJ-02 transforms over HTTP
 */
@SpringBootTest
@AutoConfigureMockMvc
class FunctionTest {

    @Resource
    private MockMvc mvc;

    /**
     * Params alternate name and value; the JSON field result must hold WKT, or the reader throws.
     */
    private Geometry call(String path, String... params) throws Exception {
        var request = post(path);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        String body = mvc.perform(request).andReturn().getResponse().getContentAsString();
        return new WKTReader().read(JSONUtil.parseObj(body).getStr("result"));
    }

    @Test
    void buffer() throws Exception {
        // A planar buffer of 1 reaches 1 unit on each side of the point, so the envelope is 2 by
        // 2.
        Envelope plain = call("/rest/calculate/buffer", "wkt", "POINT (10 60)", "distance", "1").getEnvelopeInternal();
        assertEquals(2, plain.getWidth(), 1e-9);
        assertEquals(2, plain.getHeight(), 1e-9);
        // 经度方向按 1/cos(60°) 拉伸
        Envelope geo = call("/rest/calculate/buffer", "wkt", "POINT (10 60)", "distance", "1", "geographic", "true")
                .getEnvelopeInternal();
        // Only the ratio is checked: 1/cos(60°) = 2, so the geographic buffer must be twice as
        // wide as it is tall, whatever unit its distance uses.
        assertEquals(2, geo.getWidth() / geo.getHeight(), 1e-6);
    }

    @Test
    void intersectionAndUnion() throws Exception {
        String a = "POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0))";
        String b = "POLYGON ((1 1, 3 1, 3 3, 1 3, 1 1))";
        Geometry reader = new WKTReader().read("POLYGON ((1 1, 2 1, 2 2, 1 2, 1 1))");
        // The two 2x2 squares overlap in the unit square from (1,1) to (2,2); equalsTopo ignores
        // vertex order and start point.
        assertTrue(reader.equalsTopo(call("/rest/calculate/intersection", "wkt", a, "wkt1", b)));
        Geometry union = call("/rest/calculate/union", "wkt", a, "wkt1", b);
        // Area 4 + 4 minus the shared 1 gives 7.
        assertEquals(7, union.getArea(), 1e-9);
        // Two separate points union into a MULTIPOINT, compared in JTS's own text form.
        assertEquals("MULTIPOINT ((0 0), (1 1))",
                call("/rest/calculate/union", "wkt", "POINT (0 0)", "wkt1", "POINT (1 1)").toText());
    }

    @Test
    void wgsToGcjAndBack() throws Exception {
        String polygon = "POLYGON ((116.4 39.9, 116.5 39.9, 116.5 40, 116.4 39.9))";
        Geometry gcj = call("/rest/transform/w2g", "wkt", polygon);
        // 北京一带偏移约 +0.0014 纬度, +0.0062 经度
        assertEquals(116.40624, gcj.getCoordinates()[0].x, 1e-5);
        assertEquals(39.90140, gcj.getCoordinates()[0].y, 1e-5);

        Geometry exact = call("/rest/transform/g2wExact", "wkt", gcj.toText());
        Geometry rough = call("/rest/transform/g2w", "wkt", gcj.toText());
        Geometry input = new WKTReader().read(polygon);
        // Coordinates are compared by index, so both inverse routes must keep the vertex count and
        // order.
        for (int i = 0; i < input.getNumPoints(); i++) {
            assertEquals(input.getCoordinates()[i].x, exact.getCoordinates()[i].x, 1e-6);
            assertEquals(input.getCoordinates()[i].y, exact.getCoordinates()[i].y, 1e-6);
            // 一步反算只减去在 GCJ 点上算出的偏移, 只是近似
            assertEquals(input.getCoordinates()[i].x, rough.getCoordinates()[i].x, 1e-4);
            assertEquals(input.getCoordinates()[i].y, rough.getCoordinates()[i].y, 1e-4);
        }
    }

    @Test
    void outOfChinaIsUnchanged() throws Exception {
        // This point lies far outside China, so all three routes return it as given and the text
        // matches exactly.
        for (String path : new String[]{"/rest/transform/w2g", "/rest/transform/g2w", "/rest/transform/g2wExact"}) {
            assertEquals("POINT (2.35 48.85)", call(path, "wkt", "POINT (2.35 48.85)").toText());
        }
    }
}
