/*
 * Maps one panorama point document: panoid, longitude and latitude are read from lower-case f_
 * fields, and the neighbour links are stored as a JSON string in f_links. links is @Transient, so
 * Mongo mapping neither reads nor writes it, and it stays null until set from linksString.
 * getLinksString is @JsonIgnore, so JSON output carries the parsed links but not the raw string.
 */
package com.garralin.ime.street.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * 全景点信息，<dataset>_METADATA 中的一条记录
 */
public class StreetMeta {

    @Field("f_panoid")
    private String panoid;

    // 经度
    @Field("f_lng")
    private double lng;

    // 纬度
    @Field("f_lat")
    private double lat;

    // 相邻链接，库中存为JSON字符串
    @Field("f_links")
    private String linksString;

    // 由linksString解析得到，不入库
    @Transient
    private List<Linkinfo> links;

    public String getPanoid() {
        return panoid;
    }

    public void setPanoid(String panoid) {
        this.panoid = panoid;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    @JsonIgnore
    public String getLinksString() {
        return linksString;
    }

    public void setLinksString(String linksString) {
        this.linksString = linksString;
    }

    public List<Linkinfo> getLinks() {
        return links;
    }

    public void setLinks(List<Linkinfo> links) {
        this.links = links;
    }
}
