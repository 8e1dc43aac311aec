/*
 * One planned route as returned to clients: total distance in meters, duration, overall path text
 * and its ordered steps.
 */
package com.garralin.ime.route.domain;

import java.util.List;

/**
 * 一条规划路线
 */
public class RouteResult {

    /** 距离，米 */
    private double distance;

    /** 耗时 */
    private double duration;

    private String path;

    private List<RouteStep> steps;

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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns null until setSteps has been called; the list passed in is kept, not copied.
     */
    public List<RouteStep> getSteps() {
        return steps;
    }

    public void setSteps(List<RouteStep> steps) {
        this.steps = steps;
    }
}
