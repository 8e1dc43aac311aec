/*
 * WGS-84 point that converts itself to GCJ-02. Points outside the TransformUtil rectangle are left
 * unchanged, and all others get the computed offsets added.
 */
package com.garralin.ime.function.EvilTransform;

/**
 * WGS-84坐标类
 */
public class WGSPointer extends GeoPointer{
    public WGSPointer() {
    }

    /**
     * Arguments are latitude first, then longitude.
     */
    public WGSPointer(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * 转换为GCJ-02坐标
     * 加上gcj的偏移
     * @return
     */
    public GCJPointer toGCJPointer(){
        if(TransformUtil.outOfChina(latitude, longitude)){
            // 不在国内不会有误差
            return new GCJPointer(latitude, longitude);
        }
        double[] delta = TransformUtil.delta(latitude, longitude);
        // delta[0] is the latitude shift and delta[1] the longitude shift, both already in
        // degrees.
        return new GCJPointer(latitude + delta[0], longitude + delta[1]);
    }
}
