/*
 * Mutable result bean of a cut-and-fill calculation: two volumes and the height range met, all
 * primitives that read 0.0 until set.
 */
package com.garralin.ime.three.domain;

/**
 * 方量分析结果: 挖方, 填方, 最低和最高高程.
 */
public class EarthWork {
    /**
     * Dig and fill are stored separately; their net is not kept and has to be derived by the
     * reader as the difference.
     */
    private double digVolume;
    private double fillVolume;
    private double minHeight;
    private double maxHeight;

    public double getDigVolume() {
        return digVolume;
    }

    public void setDigVolume(double digVolume) {
        this.digVolume = digVolume;
    }

    public double getFillVolume() {
        return fillVolume;
    }

    public void setFillVolume(double fillVolume) {
        this.fillVolume = fillVolume;
    }

    public double getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(double minHeight) {
        this.minHeight = minHeight;
    }

    public double getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(double maxHeight) {
        this.maxHeight = maxHeight;
    }
}
