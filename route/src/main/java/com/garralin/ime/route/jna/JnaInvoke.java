package com.garralin.ime.route.jna;

import cn.hutool.log.StaticLog;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * 路径规划本地库 dsRoute 的 JNA 直接映射
 */
public class JnaInvoke {

    static {
        // 优先使用从jar包解压的本地库；没有时按库名查找。
        // 加载失败只记录日志：方法未注册，每次调用都抛出 UnsatisfiedLinkError（RouteAlgorithm 捕获它），
        // 而不是第一次之后变成 NoClassDefFoundError
        String path = RouteNativeLoader.initializeLibrary();
        try {
            Native.register(path != null ? path : "dsRoute");
        } catch (UnsatisfiedLinkError e) {
            StaticLog.error(e, "加载路径规划本地库失败");
        }
    }

    /**
     * 读取路网文件，初始化算路引擎
     *
     * @param routeDataFile 路网数据文件（.sq3）
     */
    public static native int InitRSystem(String routeDataFile);

    /**
     * 路径规划，结果链表写入 result，用完须以 dsFreeRouteResult 释放
     *
     * @param wayPoints    途经点 x0,y0,x1,y1... 连续存放的 double 数组，无途经点时为 NULL
     * @param wayPointsNum 途经点个数
     * @param barrier      障碍面（wkt格式），可为 null
     */
    public static native int Routing(PointerByReference result, double startX, double startY, double endX, double endY,
                                     int mode, int type, Pointer wayPoints, int wayPointsNum, byte[] barrier);

    /**
     * 释放 Routing 返回的结果链表
     */
    public static native void dsFreeRouteResult(PointerByReference result);
}
