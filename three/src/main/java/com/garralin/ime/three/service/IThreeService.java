/*
 * Declares operations on tile services named by a string or carried as a ServiceTile. The publish
 * and update overloads return a ServiceTile, which start, stop, delete and getServiceConfig take
 * back as their argument. The remaining methods take the service name plus a level and a geometry
 * or coordinates.
 */
package com.garralin.ime.three.service;

import com.garralin.ime.core.entity.ServiceTile;
import com.garralin.ime.three.domain.DemInfo;
import com.garralin.ime.three.domain.DemStatistic;
import com.garralin.ime.three.domain.EarthWork;
import com.garralin.ime.three.domain.Tile;
import com.garralin.ime.three.domain.TileConfig;
import com.garralin.ime.three.domain.TileInfo;

import java.io.IOException;
import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

public interface IThreeService {
    /**
     * Plain overload with no polymeric flag or type.
     */
    ServiceTile publish(String serviceName,String alias,String tileType,String datasource,
                        String datasetName,String description);

    /**
     * Polymeric overload: datasource and datasetName are comma-separated lists paired by position;
     * the two update overloads pair up the same way.
     */
    ServiceTile publish(String serviceName,String alias,String tileType,String datasource,
                        String datasetName,boolean isPoly,String polyType,String description);

    void start(ServiceTile serviceTile);

    void stop(ServiceTile serviceTile);

    void delete(ServiceTile serviceTile);

    /**
     * Takes the same parameters as the plain publish and returns the resulting ServiceTile.
     */
    ServiceTile update(String serviceName, String alias, String tileType, String datasource,
                            String datasetName,String description);

    ServiceTile update(String serviceName, String alias, String tileType, String datasource,
                       String datasetName,boolean isPoly,String polyType,String description);

    TileInfo getMeta(String serviceName);

    Tile getTile(String serviceName,String tileType, String key);

    /**
     * Addresses a tile by row, column and level rather than by its key.
     */
    Tile getTile(String serviceName,String tileType, int row,int col,int level);

    /**
     * Query points arrive as double arrays, and the surface flag is passed alongside them.
     */
    List<DemInfo> getHeight(String serviceName, int level, List<double[]> xys, boolean surface);

    /**
     * Takes a LineString with a tolerance and the same surface flag as getHeight.
     */
    List<DemInfo> profile(String serviceName, int level, LineString polyline, double tolerance, boolean surface);

    /**
     * The configuration is passed as JSON text.
     */
    void saveConfig(String serviceName,String configJson);

    /**
     * Receives the area both as a JTS Envelope and as a WKT string.
     */
    DemStatistic statistic(String serviceName, int level, Envelope envelope, String wkt);

    /**
     * Returns raw bytes and declares IOException, with the mode chosen by a string.
     */
    byte[] analyst(String serviceName, int level, int width, int height, Polygon polygon, String mode)throws IOException;

    /**
     * Takes the same width, height and polygon as analyst, plus a reference elevation.
     */
    EarthWork earthwork(String serviceName, int level, int width, int height, double elevation, Polygon polygon);

    /*
     读取服务配置
     */
    TileConfig getServiceConfig(ServiceTile service);
}
