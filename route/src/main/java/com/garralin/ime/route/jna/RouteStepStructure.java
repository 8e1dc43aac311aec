/*
 * JNA view of one native route step, read on construction. instruction stays a raw pointer so
 * callers decode the UTF-8 text themselves, while JNA reads geometry as a String.
 */
package com.garralin.ime.route.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * 本地库返回的路线分段
 */
@Structure.FieldOrder({"distance", "duration", "instruction", "geometry"})
public class RouteStepStructure extends Structure {

    /** 距离，公里 */
    public double distance;

    /** 耗时，分钟 */
    public double duration;

    /** 行驶提示，utf-8 字符串 */
    public Pointer instruction;

    /** 分段几何（wkt格式） */
    public String geometry;

    public RouteStepStructure(Pointer p) {
        super(p);
        read();
    }

    public static class ByReference extends RouteStepStructure implements Structure.ByReference {

        public ByReference(Pointer p) {
            super(p);
        }
    }
}
