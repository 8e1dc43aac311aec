package com.garralin.ime.three.domain;

/**
 * 经纬度点, in degrees. The constructor takes x then y: longitude first.
 */
public class LatLng {
    private final double longitude;
    private final double latitude;

    public LatLng(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
