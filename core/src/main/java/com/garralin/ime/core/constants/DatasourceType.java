/*
 * Maps the integer type code stored on a data source to its display name and its JDBC driver
 * class.
 */
package com.garralin.ime.core.constants;

/**
 * 数据源存储类型: value 存于 DataSource.type, driver 为 JDBC 驱动类
 */
public enum DatasourceType {
    POSTGRESQL(1, "PostgreSQL", "org.postgresql.Driver"),
    /**
     * The driver is null because MongoDB sources have no JDBC driver class.
     */
    MONGODB(2, "MongoDB", null),
    MBTILES(3, "MBTiles", "org.sqlite.JDBC");

    public final int value;
    public final String name;
    public final String driver;

    DatasourceType(int value, String name, String driver) {
        this.value = value;
        this.name = name;
        this.driver = driver;
    }

    /**
     * Linear scan over the constants. A null or unknown code, such as 4, matches nothing and
     * throws IllegalArgumentException.
     */
    public static DatasourceType fromValue(Integer value) {
        for (DatasourceType type : values()) {
            if (value != null && type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("不支持的数据源类型 : " + value);
    }
}
