/*
 * Maps the Chinese type label from dataset metadata to a tile-set kind.
 */
package com.garralin.ime.core.constants;

/**
 * 瓦片数据集类型, name 为数据集元数据中的类型名称
 */
public enum TileType {
    TileRaster("栅格"),
    Terrain("地形"),
    Annotation("注记"),
    Tiles3("倾斜模型"),
    Model("模型");

    public final String name;

    TileType(String name) {
        this.name = name;
    }

    /**
     * Exact, case-sensitive comparison. A null or unmatched label returns defaultType instead of
     * throwing.
     */
    public static TileType fromName(String name, TileType defaultType) {
        for (TileType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return defaultType;
    }
}
