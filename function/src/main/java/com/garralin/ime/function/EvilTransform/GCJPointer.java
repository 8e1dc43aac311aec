/*
 * Holds a GCJ-02 latitude/longitude pair and converts it back to WGS-84 in one of two ways. The
 * fast way subtracts the offset that TransformUtil computes at this point. The exact way bisects
 * over WGS guesses, converting each forward to GCJ until one lands on this point.
 */
package com.garralin.ime.function.EvilTransform;

/**
 * GCJ-02坐标类
 */
public class GCJPointer extends GeoPointer{
    public GCJPointer() {
    }

    public GCJPointer(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * 转换为WGS坐标(精度低)
     * 原理是减去gcj的偏移误差
     * @return
     */
    public WGSPointer toWGSPointer(){
        if(TransformUtil.outOfChina(latitude, longitude)){
            // 不在国内不会有误差
            return new WGSPointer(latitude, longitude);
        }
        // The offset is evaluated at the GCJ position rather than at the unknown WGS one, which is
        // why this result is only approximate.
        double[] delta = TransformUtil.delta(latitude, longitude);
        return new WGSPointer(latitude - delta[0], longitude - delta[1]);
    }

    /**
     * 精确转换
     * 在范围内二分取WGS坐标，转为GCJ后与当前坐标比较去接近
     * @return
     */
    public WGSPointer toExactWGSPointer(){
        // 初始误差0.01
        double dLat = 0.01d;
        double dLng = 0.01d;
        // 当前计算的wgs 最小值
        double mLat = latitude - dLat;
        // The search window spans 0.01 degree either side of this point in each axis, so only
        // offsets smaller than that can be reached.
        double mLng = longitude - dLng;
        // 最大值
        double pLat = latitude + dLat;
        double pLng = longitude + dLng;

        // 容差
        double deviation = 1e-6d;
        // 最大迭代次数
        int maxIter = 30;
        WGSPointer currentWGSPointer = null;
        for (int i = 0; i < maxIter; i++) {
            // 二分迭代
            double wgsLat = (mLat + pLat) / 2;
            double wgsLng = (mLng + pLng) / 2;
            currentWGSPointer = new WGSPointer(wgsLat, wgsLng);
            GCJPointer currentGCJPointer = currentWGSPointer.toGCJPointer();
            // The sign of each difference steers the search: a positive value means the guess maps
            // north (or east) of the target, so the upper bound drops to the guess; otherwise the
            // lower bound rises. Thirty halvings shrink the 0.02 window to about 1.9e-11 degree.
            dLat = currentGCJPointer.getLatitude() - this.getLatitude();
            dLng = currentGCJPointer.getLongitude() - this.getLongitude();
            if(Math.abs(dLat) < deviation && Math.abs(dLng) < deviation){
                return currentWGSPointer;
            }
            System.out.println(dLat + ":" + dLng);
            // 逼近
            if(dLat > 0){
                pLat = wgsLat;
            }else {
                mLat = wgsLat;
            }
            if(dLng > 0){
                pLng = wgsLng;
            }else {
                mLng = wgsLng;
            }
        }
        // 超过最大迭代次数直接返回
        return currentWGSPointer;
    }
}
