/*
 * Holds the settings that are written out as the annotation server's config file. check lets a
 * caller confirm that the configured query runs against a connection before the config is used.
 */
package com.garralin.ime.annotation3.dto;

import com.garralin.ime.core.domain.DatabaseHelper;

import java.sql.Connection;

/**
 * @desc 立体注记配置
 **/
public class ConfigJson {

    // 定义服务端口号
    private int serverPort;

    // 注记数据库配置.
    private AnnotationDatabase db;

    // 最大层级
    private int maxZoom;

    // 标记搜索范围
    private int radius;

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public AnnotationDatabase getDb() {
        return db;
    }

    public void setDb(AnnotationDatabase db) {
        this.db = db;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * @desc 校验注记查询语句
     * @param connection 校验数据源的数据
     * @return 校验结果
     */
    public String check(Connection connection) {
        try {
            // The query from db must end where a where clause can be appended. The appended
            // condition never matches, so no rows are read, but bad SQL or a missing table still
            // fails.
            String sql = db.getQuerySql() + " where 1 = 2";
            DatabaseHelper.query(connection,sql);
            return null;
        } catch (Exception e) {
            // A null result means the query is valid, and a non-null result is the database's
            // error message.
            return e.getMessage();
        }
    }

}
