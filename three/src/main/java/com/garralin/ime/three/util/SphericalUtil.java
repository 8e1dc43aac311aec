package com.garralin.ime.three.util;

import com.garralin.ime.three.domain.LatLng;

import java.util.List;

/**
 * 球面计算, on a sphere of the Earth's mean radius.
 */
public class SphericalUtil {
    static final double EARTH_RADIUS = 6371009;

    /**
     * Area of the polygon in square metres. The polygon is fanned into triangles from its first
     * vertex; each triangle's spherical excess E comes from the unit vectors a, b, c of its
     * corners as tan(E/2) = a.(b x c) / (1 + a.b + b.c + c.a), signed by the winding, so the
     * parts of a concave polygon cancel. A closing vertex equal to the first adds nothing.
     */
    public static double computeArea(List<LatLng> path) {
        if (path.size() < 3) {
            return 0;
        }
        double[] a = toVector(path.get(0));
        double excess = 0;
        for (int i = 1; i < path.size() - 1; i++) {
            double[] b = toVector(path.get(i));
            double[] c = toVector(path.get(i + 1));
            double triple = a[0] * (b[1] * c[2] - b[2] * c[1])
                    + a[1] * (b[2] * c[0] - b[0] * c[2])
                    + a[2] * (b[0] * c[1] - b[1] * c[0]);
            double denominator = 1 + dot(a, b) + dot(b, c) + dot(c, a);
            excess += 2 * Math.atan2(triple, denominator);
        }
        return Math.abs(excess) * EARTH_RADIUS * EARTH_RADIUS;
    }

    private static double[] toVector(LatLng point) {
        double lat = Math.toRadians(point.getLatitude());
        double lng = Math.toRadians(point.getLongitude());
        return new double[]{Math.cos(lat) * Math.cos(lng), Math.cos(lat) * Math.sin(lng), Math.sin(lat)};
    }

    private static double dot(double[] u, double[] v) {
        return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
    }
}
