/*
 * Mutable bean for one rectangle of tiles at a level, given by its corner column and row indices.
 */
package com.garralin.ime.three.domain;

/**
 * layer.json 中 available 的一个范围, in tile columns (x) and rows (y).
 */
public class TerrainAvailable {
    /**
     * These are ints that read 0 until a setter or a JSON binder fills them; start and end are not
     * checked against each other.
     */
    private int startX;
    private int startY;
    private int endX;
    private int endY;

    public int getStartX() {
        return startX;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public int getStartY() {
        return startY;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    public int getEndX() {
        return endX;
    }

    public void setEndX(int endX) {
        this.endX = endX;
    }

    public int getEndY() {
        return endY;
    }

    public void setEndY(int endY) {
        this.endY = endY;
    }
}
