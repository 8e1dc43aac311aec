/*
 * Maps one image tile of a panorama point, found by panoid together with x and y, with the picture
 * bytes in f_data. type is @Transient, so the Mongo mapping neither stores nor loads it. It is
 * null after a read until something sets it.
 */
package com.garralin.ime.street.domain;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * 街景瓦片，<dataset>_TILE 中的一条记录
 */
public class StreetTile {

    @Field("f_panoid")
    private String panoid;

    @Field("f_x")
    private int x;

    @Field("f_y")
    private int y;

    // 图片内容
    @Field("f_data")
    private byte[] data;

    // 图片类型 png 或 jpg，由数据头判断，不入库
    @Transient
    private String type;

    public String getPanoid() {
        return panoid;
    }

    public void setPanoid(String panoid) {
        this.panoid = panoid;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
