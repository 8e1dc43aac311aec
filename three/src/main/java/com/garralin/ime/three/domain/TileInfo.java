/*
 * Mutable bean describing a tile dataset: its types, spatial reference, tile size, tiling origin,
 * extent, level range, per-level scales and an optional terrain tag. It has the same core fields
 * as TileMeta, but it holds the scales and the tag as typed objects instead of text.
 */
package com.garralin.ime.three.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 瓦片数据集信息, as the data sources read it and the metadata routes return it.
 */
public class TileInfo {
    private String name;
    private String tileType;
    private String dataType;
    /**
     * wkid is boxed and may stay null, unlike the primitive numbers below, which read 0 when
     * unset.
     */
    private Integer wkid;
    private String wkt;
    private int width;
    private int height;
    /**
     * The tiling origin is stored apart from the extent given by xmin, ymin, xmax and ymax.
     */
    private double originX;
    private double originY;
    private double xmin;
    private double ymin;
    private double xmax;
    private double ymax;
    /**
     * startLevel and endLevel are plain ints, not derived from scales; nothing here keeps them in
     * step with the scale list.
     */
    private int startLevel;
    private int endLevel;
    /**
     * Starts as an empty list so that addScale can append at once; setScales replaces it with the
     * caller's list, and if null is passed there, a later addScale throws NullPointerException.
     */
    private List<ScaleInfo> scales = new ArrayList<>();
    /**
     * Null until set.
     */
    private TerrainTag tag;

    /**
     * Appends in call order with no sorting and no duplicate check; since ScaleInfo orders by
     * scale, a caller that wants the coarsest level first can sort this list in reverse.
     */
    public void addScale(String level, double scale, double resolution) {
        scales.add(new ScaleInfo(level, scale, resolution));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTileType() {
        return tileType;
    }

    public void setTileType(String tileType) {
        this.tileType = tileType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Integer getWkid() {
        return wkid;
    }

    public void setWkid(Integer wkid) {
        this.wkid = wkid;
    }

    public String getWkt() {
        return wkt;
    }

    public void setWkt(String wkt) {
        this.wkt = wkt;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public double getOriginX() {
        return originX;
    }

    public void setOriginX(double originX) {
        this.originX = originX;
    }

    public double getOriginY() {
        return originY;
    }

    public void setOriginY(double originY) {
        this.originY = originY;
    }

    public double getXmin() {
        return xmin;
    }

    public void setXmin(double xmin) {
        this.xmin = xmin;
    }

    public double getYmin() {
        return ymin;
    }

    public void setYmin(double ymin) {
        this.ymin = ymin;
    }

    public double getXmax() {
        return xmax;
    }

    public void setXmax(double xmax) {
        this.xmax = xmax;
    }

    public double getYmax() {
        return ymax;
    }

    public void setYmax(double ymax) {
        this.ymax = ymax;
    }

    public int getStartLevel() {
        return startLevel;
    }

    public void setStartLevel(int startLevel) {
        this.startLevel = startLevel;
    }

    public int getEndLevel() {
        return endLevel;
    }

    public void setEndLevel(int endLevel) {
        this.endLevel = endLevel;
    }

    public List<ScaleInfo> getScales() {
        return scales;
    }

    public void setScales(List<ScaleInfo> scales) {
        this.scales = scales;
    }

    public TerrainTag getTag() {
        return tag;
    }

    public void setTag(TerrainTag tag) {
        this.tag = tag;
    }
}
