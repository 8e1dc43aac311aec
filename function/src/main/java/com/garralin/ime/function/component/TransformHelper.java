/*
 * Parses a WKT string with JTS, converts every vertex between WGS-84 and GCJ-02 through the
 * pointer classes, writes the converted values back into the geometry's coordinates and returns
 * the result as WKT. The three methods share this parse-convert-serialise path and differ only in
 * the conversion applied to each vertex.
 */
package com.garralin.ime.function.component;

import com.garralin.ime.function.EvilTransform.GCJPointer;
import com.garralin.ime.function.EvilTransform.WGSPointer;

import java.util.Arrays;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.springframework.stereotype.Component;

@Component
public class TransformHelper {

    public String w2g(String wkt){
        WKTReader reader = new WKTReader();
        Geometry geometry;
        try {
            geometry = reader.read(wkt);
        } catch (ParseException e) {
            // Malformed WKT surfaces as an unchecked RuntimeException carrying the parser message,
            // so callers need no checked-exception handling.
            throw new RuntimeException("解析wkt失败 : "+e.getMessage());
        }

        // 所有类型的要素都可以获取全部坐标
        Arrays.stream(geometry.getCoordinates()).forEach(coordinate -> {
            // JTS keeps longitude in x and latitude in y, while the pointer constructors take
            // latitude first, hence the (y, x) order here and the swapped write-back below.
            WGSPointer wgsPointer = new WGSPointer(coordinate.y, coordinate.x);
            GCJPointer gcjPointer = wgsPointer.toGCJPointer();
            coordinate.x = gcjPointer.getLongitude();
            coordinate.y = gcjPointer.getLatitude();
        });
        return geometry.toText();
    }

    public String g2w(String wkt){
        WKTReader reader = new WKTReader();
        Geometry geometry;
        try {
            geometry = reader.read(wkt);
        } catch (ParseException e) {
            throw new RuntimeException("解析wkt失败 : "+e.getMessage());
        }

        // 所有类型的要素都可以获取全部坐标
        Arrays.stream(geometry.getCoordinates()).forEach(coordinate -> {
            GCJPointer gcjPointer = new GCJPointer(coordinate.y, coordinate.x);
            WGSPointer wgsPointer = gcjPointer.toWGSPointer();
            coordinate.x = wgsPointer.getLongitude();
            coordinate.y = wgsPointer.getLatitude();
        });
        return geometry.toText();
    }

    public String g2wExact(String wkt){
        WKTReader reader = new WKTReader();
        Geometry geometry;
        try {
            geometry = reader.read(wkt);
        } catch (ParseException e) {
            throw new RuntimeException("解析wkt失败 : "+e.getMessage());
        }

        // 所有类型的要素都可以获取全部坐标
        Arrays.stream(geometry.getCoordinates()).forEach(coordinate -> {
            GCJPointer gcjPointer = new GCJPointer(coordinate.y, coordinate.x);
            // Runs up to 30 bisection steps per vertex, each a full forward conversion, so cost
            // grows with vertex count times iterations.
            WGSPointer wgsPointer = gcjPointer.toExactWGSPointer();
            coordinate.x = wgsPointer.getLongitude();
            coordinate.y = wgsPointer.getLatitude();
        });
        return geometry.toText();
    }
}
