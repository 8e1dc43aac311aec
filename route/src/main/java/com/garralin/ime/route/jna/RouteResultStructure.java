/*
 * JNA view of one native route node, read from memory at construction. The field order must match
 * the native struct, and next points to the following node or is null.
 */
package com.garralin.ime.route.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * 本地库返回的一条路线（链表节点）
 */
@Structure.FieldOrder({"distance", "duration", "steps", "numSteps", "next"})
public class RouteResultStructure extends Structure {

    /** 距离，公里 */
    public double distance;

    /** 耗时，分钟 */
    public double duration;

    /** 分段数组首元素 */
    public RouteStepStructure.ByReference steps;

    public int numSteps;

    /** 下一条路线，没有时为 null */
    public Pointer next;

    public RouteResultStructure(Pointer p) {
        super(p);
        read();
    }
}
