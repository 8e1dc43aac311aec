/*
 * Helpers for relational data sources: one runs a statement only to see whether it succeeds, and
 * one builds a JdbcTemplate from a stored DataSource entity.
 */
package com.garralin.ime.core.domain;

import com.garralin.ime.core.constants.DatasourceType;
import com.garralin.ime.core.entity.DataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 关系数据源访问
 */
public class DatabaseHelper {

    /**
     * 执行查询, 语句出错时抛出异常
     */
    public static void query(Connection conn, String sql) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            // The result set is closed at once without reading rows. Only success or the
            // SQLException matters.
            statement.executeQuery(sql).close();
        }
    }

    /**
     * 数据源的 JdbcTemplate; mbtiles 数据源的连接参数为文件路径
     */
    public static JdbcTemplate jdbcTemplate(DataSource ds) {
        // A null or unknown type code throws IllegalArgumentException before any connection is
        // attempted.
        DatasourceType type = DatasourceType.fromValue(ds.getType());
        String url = ds.getConnParams();
        // A bare file path gains the SQLite prefix, so "/data/a.mbtiles" becomes
        // "jdbc:sqlite:/data/a.mbtiles". Values that already start with "jdbc:" pass unchanged.
        if (type == DatasourceType.MBTILES && !url.startsWith("jdbc:")) {
            url = "jdbc:sqlite:" + url;
        }
        // DriverManagerDataSource opens a fresh connection for every request, without pooling.
        DriverManagerDataSource dataSource = new DriverManagerDataSource(url, ds.getUser(), ds.getPwd());
        dataSource.setDriverClassName(type.driver);
        return new JdbcTemplate(dataSource);
    }
}
