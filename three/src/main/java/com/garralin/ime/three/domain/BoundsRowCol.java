/*
 * Immutable holder of a tile row and column range; the four bounds are fixed by the constructor
 * and can only be read afterwards.
 */
package com.garralin.ime.three.domain;

/**
 * 行列号范围, both ends inclusive.
 */
public class BoundsRowCol {
    private final long startRow;
    private final long endRow;
    private final long startCol;
    private final long endCol;

    /**
     * Arguments come rows first, then columns: start row, end row, start column, end column.
     */
    public BoundsRowCol(long startRow, long endRow, long startCol, long endCol) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.startCol = startCol;
        this.endCol = endCol;
    }

    public long getStartRow() {
        return startRow;
    }

    public long getEndRow() {
        return endRow;
    }

    public long getStartCol() {
        return startCol;
    }

    public long getEndCol() {
        return endCol;
    }
}
