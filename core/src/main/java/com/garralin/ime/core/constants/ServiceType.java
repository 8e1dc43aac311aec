/*
 * Service kinds, each with a numeric code and the lowercase name used as the service table's
 * discriminator.
 */
package com.garralin.ime.core.constants;

/**
 * 服务类型: name 与服务表的 dtype 一致
 */
public enum ServiceType {
    Tile(1, "tile"),
    Street(2, "street"),
    Annotation3(3, "annotation3"),
    Function(4, "function");

    public final int value;
    public final String name;

    ServiceType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Case-insensitive match, so "TILE" returns Tile. A null or unknown name throws
     * IllegalArgumentException.
     */
    public static ServiceType fromName(String name) {
        for (ServiceType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("不支持的服务类型 : " + name);
    }
}
