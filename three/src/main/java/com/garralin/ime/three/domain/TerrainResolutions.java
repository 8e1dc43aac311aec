/*
 * Converts between geographic coordinates and a terrain tile grid whose origin is (-180, 90),
 * where each tile is 33 samples on a side. Resolution is degrees per sample; it starts at 360/33
 * at level 0 and halves with each level, so a tile spans 33 times the resolution. getBoundsRowCol
 * maps an extent to a range of tiles, and getTileBounds maps a tile back to its envelope.
 * getRealBoundsRowCol counts in samples rather than tiles, and getIndexInTile locates a point's
 * sample inside its tile.
 */
package com.garralin.ime.three.domain;

import org.locationtech.jts.geom.Envelope;

public class TerrainResolutions {
    public static double ORIGIN_X = -180;
    public static double ORIGIN_Y = 90;
    public static int TILE_SIZE = 33;

    /**
     * 360/33 is about 10.909 degrees; times 33 it makes one 360-degree tile at level 0, while
     * level 1 has two columns of 180 degrees.
     */
    private static double FIRST_LEVEL_RESOLUTION = 360 / (double) TILE_SIZE;


    /**
     * 获取Resolution
     *
     * @param level
     * @return
     */
    public static Double getResolution(int level) {
        return FIRST_LEVEL_RESOLUTION / Math.pow(2, level);
    }

    /**
     * 获取Bounds对应的行列号范围
     *
     * @param bbox
     * @param level
     * @return 行列号范围
     */
    public static BoundsRowCol getBoundsRowCol(Envelope bbox, int level) {
        Double resolution = getResolution(level);
        // floor picks the tile holding each edge, and an edge lying exactly on a boundary maps to
        // the tile past it: at level 1, minY -90 gives (90+90)/180 = 1, so row 1.
        long startRow = Math.round(Math.floor((ORIGIN_Y - bbox.getMaxY()) / TILE_SIZE / resolution));
        long endRow = Math.round(Math.floor((ORIGIN_Y - bbox.getMinY()) / TILE_SIZE / resolution));
        long startCol = Math.round(Math.floor((bbox.getMinX() - ORIGIN_X) / TILE_SIZE / resolution));
        long endCol = Math.round(Math.floor((bbox.getMaxX() - ORIGIN_X) / TILE_SIZE / resolution));
        return new BoundsRowCol(startRow, endRow, startCol, endCol);
    }

    /**
     * 获取Bounds对应的实际纬度分辨率对应的行列号范围
     * @param bbox
     * @param level
     * @return
     */
    public static BoundsRowCol getRealBoundsRowCol(Envelope bbox, int level) {
        Double resolution = getResolution(level);
        // ceil for the start and floor for the end keep only sample positions inside the box: at
        // level 0, minX -175 gives 5/10.909 ≈ 0.46, so column 1.
        long startRow = Math.round(Math.ceil((ORIGIN_Y - bbox.getMaxY()) / resolution));
        long endRow = Math.round(Math.floor((ORIGIN_Y - bbox.getMinY()) / resolution));
        long startCol = Math.round(Math.ceil((bbox.getMinX() - ORIGIN_X) / resolution));
        long endCol = Math.round(Math.floor((bbox.getMaxX() - ORIGIN_X) / resolution));
        return new BoundsRowCol(startRow, endRow, startCol, endCol);
    }

    /**
     * 获取瓦片的Bounds
     *
     * @param row
     * @param col
     * @param level
     * @return
     */
    public static Envelope getTileBounds(long row, long col, int level) {
        double resolution = getResolution(level);
        double xmin = resolution * TILE_SIZE * col + ORIGIN_X;
        // Row 0 starts at latitude 90 and rows grow southward, matching the row formula above.
        double ymax = ORIGIN_Y - resolution * TILE_SIZE * row;
        double ymin = ymax - resolution * TILE_SIZE;
        double xmax = xmin + resolution * TILE_SIZE;
        return new Envelope(xmin, ymin, xmax, ymax);
    }

    /**
     * 获取一个点在瓦片中的索引位置
     *
     * @param longitude 经度
     * @param latitude  纬度
     * @param level     等级
     * @return 在瓦片中的索引位置
     */
    public static long getIndexInTile(double longitude, double latitude, int level) {
        Double resolution = getResolution(level);
        long row = Math.round(Math.floor((ORIGIN_Y - latitude) / TILE_SIZE / resolution));
        long col = Math.round(Math.floor((longitude - ORIGIN_X) / TILE_SIZE / resolution));
        double xmin = resolution * TILE_SIZE * col + ORIGIN_X;
        double ymax = ORIGIN_Y - resolution * TILE_SIZE * row;
        double ymin = ymax - resolution * TILE_SIZE;
        double xmax = xmin + resolution * TILE_SIZE;
        long rindex = Math.round((ymax - latitude) / resolution);
        long cindex = Math.round((longitude - xmin) / resolution);
        // At level 1 (resolution ≈ 5.4545), the point (10, 45) lies in row 0, col 1, giving rindex
        // 8 and cindex 2, so the result is (8*33+2)*2 = 532.
        return (rindex * TILE_SIZE + cindex) * 2;
    }

}
