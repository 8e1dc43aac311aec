/*
 * One leg of a planned route with distance in meters, duration, instruction text, road name and
 * WKT path, plus a JTS geometry that stays server-side.
 */
package com.garralin.ime.route.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.locationtech.jts.geom.Geometry;

/**
 * 路线中的一段
 */
public class RouteStep {

    /** 距离，米 */
    private double distance;

    /** 耗时 */
    private double duration;

    private String instruction;

    /** 该段几何（wkt格式） */
    private String path;

    /**
     * Name of the road this leg runs on; legs with equal names are the ones merged using geom.
     */
    private String roadName;

    /** 合并同名道路时使用，不输出 */
    private Geometry geom;

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRoadName() {
        return roadName;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    @JsonIgnore
    public Geometry getGeom() {
        return geom;
    }

    public void setGeom(Geometry geom) {
        this.geom = geom;
    }
}
