/*
 * Holds the settings for the database that supplies stereoscopic annotations: where to connect,
 * which SQL to run, and which result columns carry longitude, latitude, priority and up to three
 * attribute values. It is a plain bean with no logic. Every setter stores its argument unchanged,
 * including null, so checking that required settings are filled falls to whoever reads it.
 */
package com.garralin.ime.annotation3.dto;

/**
 * @desc 立体注记数据库配置
 **/
public class AnnotationDatabase {

    // 数据库地址
    private String host;

    // 端口
    private int port;

    // 数据库名
    private String database;

    // 用户名
    private String user;

    // 密码
    private String password;

    // 数据库类型，pg 表示 PostgreSQL
    private String type;

    // 注记查询语句
    private String querySql;

    // 经度字段
    private String lonField;

    // 纬度字段
    private String latField;

    // 优先级字段
    private String priorityField;

    // 属性字段1
    private String field1;

    // 属性字段2
    private String field2;

    // 属性字段3
    private String field3;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Primitive int, so an unset port reads as 0 rather than null, and a caller cannot tell a
     * missing port from an explicit 0.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Stored verbatim. The longitude, latitude, priority and attribute field names must name
     * columns that this query returns.
     */
    public String getQuerySql() {
        return querySql;
    }

    public void setQuerySql(String querySql) {
        this.querySql = querySql;
    }

    public String getLonField() {
        return lonField;
    }

    public void setLonField(String lonField) {
        this.lonField = lonField;
    }

    public String getLatField() {
        return latField;
    }

    public void setLatField(String latField) {
        this.latField = latField;
    }

    public String getPriorityField() {
        return priorityField;
    }

    public void setPriorityField(String priorityField) {
        this.priorityField = priorityField;
    }

    /**
     * The three attribute fields are independent. In this class a null simply leaves that slot
     * empty.
     */
    public String getField1() {
        return field1;
    }

    public void setField1(String field1) {
        this.field1 = field1;
    }

    public String getField2() {
        return field2;
    }

    public void setField2(String field2) {
        this.field2 = field2;
    }

    public String getField3() {
        return field3;
    }

    public void setField3(String field3) {
        this.field3 = field3;
    }

}
