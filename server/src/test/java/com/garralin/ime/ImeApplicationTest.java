/*
 * Starts the whole application with its test settings and sends one WGS-84 to GCJ-02 transform
 * request through MockMvc, checking the exact converted point.
 */
package com.garralin.ime;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The program starts with its own settings (its own H2 database) and a route answers
 */
@SpringBootTest
@AutoConfigureMockMvc
class ImeApplicationTest {

    @Resource
    private MockMvc mvc;

    @Test
    void startsAndServesARoute() throws Exception {
        // The expected point is the input moved by about +0.0062 longitude and +0.0014 latitude;
        // jsonPath compares the full value, so any change in the formula's digits fails here.
        mvc.perform(post("/rest/transform/w2g").param("wkt", "POINT (116.4 39.9)"))
                .andExpect(jsonPath("$.result").value("POINT (116.40624278491117 39.901403529849404)"));
    }
}
