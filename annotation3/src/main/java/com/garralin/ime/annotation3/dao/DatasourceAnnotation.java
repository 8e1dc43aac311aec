/*
 * Checks that a data source can reach a given dataset and, if so, hands back an open JDBC
 * connection that the caller must close.
 */
package com.garralin.ime.annotation3.dao;

import cn.hutool.core.io.IoUtil;

import com.garralin.ime.core.constants.DatasourceType;
import com.garralin.ime.core.domain.DatabaseHelper;
import com.garralin.ime.core.entity.DataSource;

import java.sql.Connection;
import java.sql.DriverManager;

import org.springframework.stereotype.Service;

/**
 * @desc 数据源
 **/
@Service
public class DatasourceAnnotation {


    /**
     * @desc 尝试连接数据库
     * @param source 数据源
     * @param dataset 数据集
     * @return 数据库连接
     */
    public Connection connect(DataSource source, String dataset) {
        Connection conn = null;
        try {
            Class.forName(DatasourceType.fromValue(source.getType()).driver);
            conn = DriverManager.getConnection(source.getConnParams(), source.getUser(), source.getPwd());
            // The condition never matches, so the query returns no rows but still fails if the
            // table is missing or unreadable.
            String sql = "select * from " + dataset + " where 1 = 2";
            DatabaseHelper.query(conn, sql);
            return conn;
        } catch (Exception e) {
            // On any failure, such as an unknown type, a bad driver or a bad table, the partly
            // opened connection is closed and null is returned, so callers must test for null.
            IoUtil.close(conn);
            return null;
        }
    }



}
