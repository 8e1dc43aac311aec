/*
 * Input for a route request: travel mode, start and end coordinates, an ordered list of
 * intermediate points and an optional WKT barrier area.
 */
package com.garralin.ime.route.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 路径规划参数
 */
public class RouteParam {

    /** 算路方式 */
    private int mode;

    private double startX;

    private double startY;

    private double endX;

    private double endY;

    /** 途经点，按顺序，每个为 {x, y} */
    private List<double[]> wayPoints = new ArrayList<>();

    /** 障碍面（wkt格式） */
    private String barrier;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public double getStartX() {
        return startX;
    }

    public void setStartX(double startX) {
        this.startX = startX;
    }

    public double getStartY() {
        return startY;
    }

    public void setStartY(double startY) {
        this.startY = startY;
    }

    public double getEndX() {
        return endX;
    }

    public void setEndX(double endX) {
        this.endX = endX;
    }

    public double getEndY() {
        return endY;
    }

    public void setEndY(double endY) {
        this.endY = endY;
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes show up here; the list starts
     * empty rather than null.
     */
    public List<double[]> getWayPoints() {
        return wayPoints;
    }

    /**
     * Appends one point in visiting order without checking its length; for the native call the
     * points are laid out x0,y0,x1,y1, so {1.0, 2.0} then {3.0, 4.0} become 1.0,2.0,3.0,4.0.
     */
    public void addWayPoints(double[] wayPoint) {
        wayPoints.add(wayPoint);
    }

    public String getBarrier() {
        return barrier;
    }

    public void setBarrier(String barrier) {
        this.barrier = barrier;
    }
}
