/*
 * Mutable bean that carries one point's coordinates together with the terrain values found there,
 * filled through its setters.
 */
package com.garralin.ime.three.domain;

/**
 * 一个点的高程, 坡度和坡向. Elevation, slope and aspect stay null where no tile has data.
 */
public class DemInfo {
    private double x;
    private double y;
    /**
     * Boxed so that a point without data can keep null, while the primitive coordinates read 0.0
     * until set.
     */
    private Double elevation;
    private Double slope;
    /**
     * Aspect is filled, or left null, together with slope and elevation.
     */
    private Double aspect;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public Double getElevation() {
        return elevation;
    }

    public void setElevation(Double elevation) {
        this.elevation = elevation;
    }

    public Double getSlope() {
        return slope;
    }

    public void setSlope(Double slope) {
        this.slope = slope;
    }

    public Double getAspect() {
        return aspect;
    }

    public void setAspect(Double aspect) {
        this.aspect = aspect;
    }
}
