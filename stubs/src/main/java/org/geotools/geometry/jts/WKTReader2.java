// Stand-in for GeoTools' org.geotools.geometry.jts.WKTReader2 (GeoTools is not served here).
// CalculateService only constructs it and calls read(String), so the plain JTS WKTReader does.
package org.geotools.geometry.jts;

import org.locationtech.jts.io.WKTReader;

public class WKTReader2 extends WKTReader {

    public WKTReader2() {
        super();
    }
}
