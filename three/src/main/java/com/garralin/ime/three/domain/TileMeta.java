/*
 * Spring Data MongoDB mapping for per-dataset tile metadata, with each Java field bound to an
 * F_-prefixed stored name through @Field. The level list, the level details and the tags arrive as
 * raw strings that the reader must parse; the extent, origin and tile size are primitives.
 */
package com.garralin.ime.three.domain;

import org.springframework.data.mongodb.core.mapping.Field;

/**
 * 瓦片数据集元数据, one document of the TBTILE_META collection. F_TableName is the dataset (and
 * collection) name; F_Levels is a comma-separated level list, F_LodInfos and F_Tags are JSON text.
 */
public class TileMeta {
    @Field("F_TableName")
    private String name;
    @Field("F_TileType")
    private String tileType;
    @Field("F_DataType")
    private String dataType;
    /**
     * Kept as one string such as "0,1,2"; splitting it is left to the reader.
     */
    @Field("F_Levels")
    private String levels;
    /**
     * Raw JSON text, so a malformed value fails only when it is parsed, not when the document is
     * loaded.
     */
    @Field("F_LodInfos")
    private String lodinfos;
    @Field("F_Tags")
    private String tags;
    /**
     * Primitive doubles read 0.0 when the stored document lacks the field, which cannot be told
     * apart from a real 0 coordinate.
     */
    @Field("F_Xmin")
    private double xmin;
    @Field("F_Ymin")
    private double ymin;
    @Field("F_Xmax")
    private double xmax;
    @Field("F_Ymax")
    private double ymax;
    @Field("F_OriginX")
    private double originX;
    @Field("F_OriginY")
    private double originY;
    @Field("F_Width")
    private int width;
    @Field("F_Height")
    private int height;
    /**
     * Boxed, so a missing F_Wkid stays null rather than 0.
     */
    @Field("F_Wkid")
    private Integer wkid;
    @Field("F_Wkt")
    private String wkt;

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

    public String getLevels() {
        return levels;
    }

    public void setLevels(String levels) {
        this.levels = levels;
    }

    public String getLodinfos() {
        return lodinfos;
    }

    public void setLodinfos(String lodinfos) {
        this.lodinfos = lodinfos;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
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
}
