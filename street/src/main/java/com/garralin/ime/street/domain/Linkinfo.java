/*
 * Holds one link from a panorama point to a neighbour: the neighbour's panoid and the heading
 * toward it, in degrees. It is the element type of StreetMeta.links.
 */
package com.garralin.ime.street.domain;

/**
 * 全景点的相邻链接
 */
public class Linkinfo {

    // 相邻全景点的panoid
    private String panoid;

    // 指向相邻点的方向（度）
    private double heading;

    public String getPanoid() {
        return panoid;
    }

    public void setPanoid(String panoid) {
        this.panoid = panoid;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }
}
