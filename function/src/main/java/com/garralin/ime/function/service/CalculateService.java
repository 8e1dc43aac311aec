/*
 * Performs buffer, intersection and union on WKT geometries, using a GeoTools WKT reader and JTS
 * geometry operations, and returns the results as WKT text. Parse errors are rethrown as
 * RuntimeException with the parser message.
 */
package com.garralin.ime.function.service;

import java.util.Arrays;

import org.geotools.geometry.jts.WKTReader2;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.ParseException;
import org.springframework.stereotype.Service;

@Service
public class CalculateService {

    /**
     * 缓冲分析
     * @param wkt
     * @param distance 距离
     * @param geographic 是否使用经纬度
     * @return
     */
    public String buffer(String wkt, double distance, boolean geographic){
        // 使用geotools解析wkt
        WKTReader2 wktReader2 = new WKTReader2();
        Geometry geometry;
        try {
            geometry = wktReader2.read(wkt);
        } catch (ParseException e) {
            throw new RuntimeException("wkt格式有误 : "+e.getMessage());
        }
        // The buffer is computed in the geometry's own units, so for longitude/latitude input the
        // distance is in degrees.
        Geometry buffer = geometry.buffer(distance);
        if(geographic){
            // TODO 使用高斯计算
            // 经纬度缓冲区要使用缓冲区中心点的高斯计算缓冲，而不是直接使用度数计算
            Point centroid = buffer.getCentroid();
            // Each vertex's x offset from the buffer centroid is divided by the cosine of the
            // centroid latitude, which widens the shape east-west and leaves y unchanged. At
            // latitude 60 the cosine is 0.5, so a vertex 0.01 east of the centroid moves to 0.02
            // east. The value stays in degrees, and near ±90 the divisor approaches zero.
            Arrays.stream(buffer.getCoordinates()).forEach(coordinate -> {
                // 得到以度计算的距离
                double diffDegree = coordinate.getX() - centroid.getX();
                // y为同一个y
                // 使用中点的纬度进行计算
                double diffMeter = diffDegree / Math.cos(Math.PI * centroid.getY() / 180);
                // 新的x就是中心点的x+计算结果
                coordinate.setX(centroid.getX() + diffMeter);
            });
        }
        return buffer.toText();
    }

    /**
     * 交集
     * @param wkt
     * @return
     */
    public String intersection(String wkt, String wkt1) {
        WKTReader2 wktReader2 = new WKTReader2();
        Geometry geometry;
        Geometry geometry1;
        try {
            geometry = wktReader2.read(wkt);
            geometry1 = wktReader2.read(wkt1);
        } catch (ParseException e) {
            throw new RuntimeException("wkt格式有误 : "+e.getMessage());
        }
        // Disjoint inputs yield an empty geometry, which JTS writes as an EMPTY WKT literal.
        return geometry.intersection(geometry1).toText();
    }

    /**
     * 并集
     * @param wkt
     * @return
     */
    public String union(String wkt, String wkt1) {
        WKTReader2 wktReader2 = new WKTReader2();
        Geometry geometry;
        Geometry geometry1;
        try {
            geometry = wktReader2.read(wkt);
            geometry1 = wktReader2.read(wkt1);
        } catch (ParseException e) {
            throw new RuntimeException("wkt格式有误 : "+e.getMessage());
        }
        return geometry.union(geometry1).toText();
    }

    public static void main(String[] args) {
        // Evaluates 1/cos(60°) + 23, that is 2 + 23, and prints about 25.
        double d = 1/Math.cos(Math.PI * 60 / 180) + 23;
        System.out.println(d);
    }
}
