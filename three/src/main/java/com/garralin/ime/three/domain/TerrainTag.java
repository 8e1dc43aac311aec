/*
 * Mutable bean that mirrors the fields of a Cesium terrain layer.json, plus one extra field
 * outside that format. Each property is a plain getter and setter pair, so a JSON binder can fill
 * it by field name and write it back in the same shape.
 */
package com.garralin.ime.three.domain;

import java.util.List;

/**
 * 地形的 layer.json (Cesium). invalidValue is not part of layer.json: it stays null unless the
 * tags of a polymeric service could not be merged.
 */
public class TerrainTag {
    private String tilejson;
    private String format;
    private String version;
    private String scheme;
    /**
     * URL templates of the tiles, with placeholders that the client fills with level, x and y.
     */
    private List<String> tiles;
    private String projection;
    private List<Double> bounds;
    /**
     * minzoom and maxzoom are primitives, so a tag that lacks them reads as level 0.
     */
    private int minzoom;
    private int maxzoom;
    /**
     * The outer list is indexed by level from 0 and the inner list holds that level's ranges; a
     * level without tiles has an empty inner list.
     */
    private List<List<TerrainAvailable>> available;
    private List<String> extensions;
    /**
     * Boxed so that null, the normal case, can be told apart from any number, including 0.
     */
    private Long invalidValue;

    public String getTilejson() {
        return tilejson;
    }

    public void setTilejson(String tilejson) {
        this.tilejson = tilejson;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public List<String> getTiles() {
        return tiles;
    }

    public void setTiles(List<String> tiles) {
        this.tiles = tiles;
    }

    public String getProjection() {
        return projection;
    }

    public void setProjection(String projection) {
        this.projection = projection;
    }

    public List<Double> getBounds() {
        return bounds;
    }

    public void setBounds(List<Double> bounds) {
        this.bounds = bounds;
    }

    public int getMinzoom() {
        return minzoom;
    }

    public void setMinzoom(int minzoom) {
        this.minzoom = minzoom;
    }

    public int getMaxzoom() {
        return maxzoom;
    }

    public void setMaxzoom(int maxzoom) {
        this.maxzoom = maxzoom;
    }

    public List<List<TerrainAvailable>> getAvailable() {
        return available;
    }

    public void setAvailable(List<List<TerrainAvailable>> available) {
        this.available = available;
    }

    public List<String> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<String> extensions) {
        this.extensions = extensions;
    }

    public Long getInvalidValue() {
        return invalidValue;
    }

    public void setInvalidValue(Long invalidValue) {
        this.invalidValue = invalidValue;
    }
}
