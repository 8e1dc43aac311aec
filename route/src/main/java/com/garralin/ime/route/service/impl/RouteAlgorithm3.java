/*
 * Plans routes against a SQLite road network with the SpatiaLite extension. initWithData only
 * records the file path, and each routePlan call opens its own connection. A call snaps the start
 * and end points to their nearest network vertices and reads the road_net rows for that vertex
 * pair, joined to road for names and WKT. It merges consecutive edges with the same road name into
 * one step and returns at most one RouteResult.
 */
package com.garralin.ime.route.service.impl;

import com.garralin.ime.core.support.BaseUtil;
import com.garralin.ime.route.domain.RoadRoute;
import com.garralin.ime.route.domain.RouteParam;
import com.garralin.ime.route.domain.RouteResult;
import com.garralin.ime.route.domain.RouteStep;
import com.garralin.ime.route.exceptions.RoutePlanException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.operation.linemerge.LineMerger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;

public class RouteAlgorithm3 {
    static Logger logger = LoggerFactory.getLogger(RouteAlgorithm3.class);
    /**
     * Only the path is stored and no connection is kept between calls, so a file set here is used
     * from the next request on.
     */
    private static volatile String sqlitefile;
    /**
     * 读取路网文件  初始化服务
     * @param routefile
     */
    public synchronized static void initWithData(String routefile){
        sqlitefile = routefile;
    }

    public static List<RouteResult> routePlan(RouteParam param) {

        // create a database connection
        Connection conn = null;
        try {


            Class.forName("org.sqlite.JDBC");
            // enable loading of the spatialite extension
            SQLiteConfig config = new SQLiteConfig();
            // Extension loading must be enabled on the connection, or the load_extension call
            // below fails.
            config.enableLoadExtension(true);
            conn = DriverManager.getConnection("jdbc:sqlite:"+sqlitefile, config.toProperties());
            Statement stmt = conn.createStatement();

            stmt.setQueryTimeout(30);  // set timeout to 30 sec.
            stmt.execute("SELECT load_extension('mod_spatialite')");
            // Coordinates become WKT in x y order, e.g. 116.3 and 39.9 give "Point(116.3 39.9)",
            // which is read with SRID 4326.
            String startPoints = "Point(" + param.getStartX() + " " + param.getStartY() + ")";
            long startNode = -1;
            // 在起点0.003度缓冲区内查找最近的路网节点

            String sql  = String.format("select t.id from (select * from road_vertices_pgr r where st_intersects(r.Geometry,st_buffer( GeomFromText('%s',4326) ,0.003))) t  order by st_distance(t.Geometry, GeomFromText('%s',4326)) limit 1",startPoints,startPoints);
            ResultSet rs = stmt.executeQuery(sql);
            // With limit 1 the loop assigns at most once; startNode stays -1 when no vertex lies
            // inside the buffer, which triggers the exception below.
            while (rs.next()) {
                startNode = rs.getLong(1);
            }
            if (startNode==-1){

                throw new RoutePlanException("位置("+param.getStartX()+", "+param.getStartY()+")越界, 道路规划终止!");
            }

            String endPoints = "Point(" + param.getEndX() + " " + param.getEndY() + ")";
            long endNode = -1;

            // 在终点附近查找最近的路网节点
            sql  = String.format("select t.id from (select * from road_vertices_pgr r where st_intersects(r.Geometry,st_buffer( GeomFromText('%s',4326) ,0.003))) t  order by st_distance(t.Geometry, GeomFromText('%s',4326)) limit 1",endPoints,endPoints);
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                endNode = rs.getLong(1);
            }
            if (endNode==-1){

                throw new RoutePlanException("位置("+param.getEndX()+", "+param.getEndY()+")越界, 道路规划终止!");
            }
            // 起点和终点的id 一致 无法进行路径规划
            if (endNode==startNode) {
                // Both points snapping to the same vertex leaves nothing to route between, so
                // planning stops before the path query.
                throw new RoutePlanException("起点和终点距离太近，无法做路径规划");
            }

            // The left join keeps edges that have no matching road row; their name and WKT come
            // back null.
            sql  = String.format("SELECT t.ArcRowid ,t.NodeFrom,t.NodeTo,t.Cost, pt.cname, ST_AsText(pt.Geometry) FROM road_net t  left join road pt on t.ArcRowid = pt.pk_uid  WHERE t.NodeFrom = %d AND t.NodeTo = %d  ;",startNode, endNode);

            rs = stmt.executeQuery(sql);
            List<RoadRoute> list = new ArrayList<>();
            while (rs.next()) {
                RoadRoute rr = new RoadRoute();
                rr.setEdge(rs.getLong(1));
                // The first row sums up the path and has no ArcRowid; wasNull tells only after a read.
                if (rs.wasNull()) continue;
                rr.setCname(rs.getString(5));
                rr.setWkt(rs.getString(6));
                rr.setCost(rs.getDouble(4));
                list.add(rr);
            }

            // No usable edge rows means no route, so an empty list is returned rather than an
            // exception.
            if (list.size()==0) {

                return new ArrayList<>();
            }
            RouteResult result = new RouteResult();
            result.setDistance(0);
            result.setDuration(0);
            result.setPath("");

            List<RouteStep> steprs = new ArrayList<>();
            result.setSteps(steprs);
            RouteStep lastStep = null;

            for (RoadRoute path : list) {
                // An edge id of -1 ends the walk; any rows after it are ignored.
                if (path.getEdge()==-1){

                    break;
                }
                // Blank names fall back to a fixed label, so consecutive unnamed roads also merge
                // into one step.
                String name = StringUtils.isNotBlank(path.getCname())?path.getCname():"无名路";
                // Cost feeds both totals: a cost of 0.4 adds 400 to distance but only 0.4 to
                // duration.
                double distance  = path.getCost()*1000;
                double duration = path.getCost();

                //道路名称一样合并
                if (lastStep!=null && lastStep.getRoadName().equals(name)) {

                    // Joins the previous step's geometry with this edge's line. The first merged
                    // LineString becomes the step's geometry and path, while distance and duration
                    // accumulate.
                    LineMerger merger = new LineMerger();
                    merger.add(lastStep.getGeom());
                    merger.add(new WKTReader().read(path.getWkt()));
                    LineString geo = (LineString) merger.getMergedLineStrings().toArray()[0];
                    lastStep.setDistance(lastStep.getDistance()+distance);
                    lastStep.setDuration(lastStep.getDuration()+duration);
                    lastStep.setGeom(geo);
                    lastStep.setPath( geo.toText());
                }else {

                    // A new step starts whenever the name changes; its parsed geometry is kept so
                    // later edges with the same name can merge into it.
                    RouteStep step = new RouteStep();
                    step.setDistance( distance);
                    step.setDuration( duration);
                    step.setInstruction(name);
                    step.setPath( path.getWkt());
                    step.setRoadName( name  );

                    Geometry geom = new WKTReader().read(path.getWkt());

                    step.setGeom(geom);
                    lastStep=  step;

                    steprs.add(lastStep);
                }

                // Totals grow for every edge, merged or not.
                result.setDistance(result.getDistance()+distance);
                result.setDuration(result.getDuration()+duration);
            }

            return Collections.singletonList(result);

        } catch (Exception e) {
           logger.error("路径规划出错：", e);
           // RoutePlanException thrown inside the try is caught here too, so the snapping messages
           // reach the caller with the prefix "路径查找报错".
           throw new RoutePlanException("路径查找报错"+e.getMessage());
        }finally {
            // The connection is closed on every exit path, including the early empty return.
            BaseUtil.close(conn);
        }

    }
}
