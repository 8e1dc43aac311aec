/*
 * Mutable bean holding the summary elevation figures of an area.
 */
package com.garralin.ime.three.domain;

/**
 * 高程统计. The mean stays null when no sample was counted.
 */
public class DemStatistic {
    /**
     * Min and max are primitives, so they read 0.0 when never set, while the mean is boxed so that
     * an absent value can be told apart from zero.
     */
    private double minElevation;
    private double maxElevation;
    private Double meanElevation;

    public double getMinElevation() {
        return minElevation;
    }

    public void setMinElevation(double minElevation) {
        this.minElevation = minElevation;
    }

    public double getMaxElevation() {
        return maxElevation;
    }

    public void setMaxElevation(double maxElevation) {
        this.maxElevation = maxElevation;
    }

    public Double getMeanElevation() {
        return meanElevation;
    }

    public void setMeanElevation(Double meanElevation) {
        this.meanElevation = meanElevation;
    }
}
