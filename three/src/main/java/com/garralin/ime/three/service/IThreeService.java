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
    ServiceTile publish(String id,String host,String srs,String tileMatrix,
                        String name,String description);

    /**
     * Overload that carries access credentials instead of a description; the two update overloads
     * pair up the same way.
     */
    ServiceTile publish(String id,String host,String srs,String tileMatrix,
                        String name,boolean isPrivate,String user,String password);

    void start(ServiceTile serviceTile);

    void stop(ServiceTile serviceTile);

    void delete(ServiceTile serviceTile);

    ServiceTile update(String id, String host, String srs, String tileMatrix,
                            String name,String description);

    ServiceTile update(String id, String host, String srs, String tileMatrix,
                       String name,boolean isPrivate,String user,String password);

    TileInfo getMeta(String serviceId);

    Tile getTile(String serviceId,String path, String file);

    /**
     * Addresses a tile by level and integer indices rather than by a path and file name.
     */
    Tile getTile(String serviceId,String level, int ti,int tj,int rang);

    List<DemInfo> getHeight(String serviceId, int layer, List<double[]> locations, boolean mevt);

    List<DemInfo> profile(String serviceId, int layer, LineString lineString, double accuracy, boolean isUserPnt);

    void saveConfig(String id,String json);

    DemStatistic statistic(String serviceId, int layer, Envelope envelope, String zoneText);

    /**
     * The only method that declares IOException, so callers must handle a checked failure; the
     * result comes back as raw bytes.
     */
    byte[] analyst(String serviceId, int layer, int snapX, int snapY, Polygon polygon, String type)throws IOException;

    EarthWork earthwork(String serviceId, int layer, int snapX, int snapY, double dimHeight, Polygon polygon);

    /*
     读取服务配置
     */
    TileConfig getServiceConfig(ServiceTile service);
}
