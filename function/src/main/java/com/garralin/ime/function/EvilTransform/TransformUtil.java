/*
 * Shared math for moving a WGS-84 point onto GCJ-02. outOfChina skips points outside a rough
 * bounding rectangle. delta evaluates two empirical functions on the offsets lng - 105 and lat -
 * 35, then converts their meter results to degrees on the Krasovsky ellipsoid.
 */
package com.garralin.ime.function.EvilTransform;

/**
 * WGS-84与GCJ-02转换的公共计算
 */
public class TransformUtil {
    // 克拉索夫斯基椭球长半轴
    private static final double A = 6378245.0d;
    // 第一偏心率的平方
    private static final double EE = 0.00669342162296594323d;

    /**
     * 是否在国外（矩形粗略判断）
     */
    public static boolean outOfChina(double lat, double lng){
        // The bounds are strict comparisons, so a point exactly on an edge counts as inside.
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * WGS-84坐标到GCJ-02坐标的偏移
     * @return {dLat, dLng}，单位度
     */
    public static double[] delta(double lat, double lng){
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLon(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        // magic is 1 - e² sin²φ; magic times sqrtMagic is its 1.5 power, used for the meridian
        // radius, and sqrtMagic alone feeds the prime vertical radius.
        double sqrtMagic = Math.sqrt(magic);
        // 米换算为度
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        // Degrees along a parallel divide by that parallel's radius N·cosφ; at latitude 0, cos is
        // 1 and magic is 1, so dLng becomes dLng·180/(A·π).
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLng};
    }

    private static double transformLat(double x, double y){
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y){
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
