/*
 * One road segment row from the road network: its edge id, road name, geometry as WKT text and
 * traversal cost. An edge of -1 marks the end of a sequence rather than a real segment.
 */
package com.garralin.ime.route.domain;

/**
 * road_net 中的一条路段
 */
public class RoadRoute {

    /** 路段编号（road 表 pk_uid），-1 表示结束 */
    private long edge;

    /** 道路名称 */
    private String cname;

    private String wkt;

    private double cost;

    public long getEdge() {
        return edge;
    }

    public void setEdge(long edge) {
        this.edge = edge;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getWkt() {
        return wkt;
    }

    public void setWkt(String wkt) {
        this.wkt = wkt;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }
}
