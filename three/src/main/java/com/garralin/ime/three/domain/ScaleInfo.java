/*
 * Value type for one zoom level's scale and ground resolution, ordered by scale alone but compared
 * for equality on all three fields.
 */
package com.garralin.ime.three.domain;

import java.util.Objects;

/**
 * 一个层级的比例尺和分辨率. The natural order is by scale, so a list sorted in reverse runs from
 * the largest scale (the coarsest level) down.
 */
public class ScaleInfo implements Comparable<ScaleInfo> {
    private String level;
    private double scale;
    private double resolution;

    public ScaleInfo(String level, double scale, double resolution) {
        this.level = level;
        this.scale = scale;
        this.resolution = resolution;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getResolution() {
        return resolution;
    }

    public void setResolution(double resolution) {
        this.resolution = resolution;
    }

    /**
     * Ordering looks only at scale, so two entries with equal scale but a different level or
     * resolution compare as 0 while equals returns false; a TreeSet would keep just one of them.
     */
    @Override
    public int compareTo(ScaleInfo o) {
        return Double.compare(scale, o.scale);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScaleInfo that = (ScaleInfo) o;
        // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0, as in
        // compareTo.
        return Double.compare(that.scale, scale) == 0
                && Double.compare(that.resolution, resolution) == 0
                && Objects.equals(level, that.level);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(level, scale, resolution);
    }
}
