/*
 * Abstract holder of a latitude and longitude in degrees, written by subclasses through the
 * protected fields.
 */
package com.garralin.ime.function.EvilTransform;

/**
 * 坐标基类（纬度、经度，单位度）
 */
public abstract class GeoPointer {
    protected double latitude;
    protected double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
