/*
 * JPA entity for a stored data source: its type code, its category, and the connection string and
 * credentials that DatabaseHelper turns into a JDBC connection.
 */
package com.garralin.ime.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 数据源: type 取 DatasourceType 的值, cate 为数据源分类(3 为瓦片、三维与街景数据).
 * connParams 为连接字符串: JDBC 地址, Mongo 连接串或 mbtiles 文件路径.
 */
@Entity
@Table(name = "TB_DATASOURCE")
public class DataSource {

    /**
     * Set to a UUID string by Hibernate's uuid2 strategy when the entity is first persisted.
     */
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;

    private String name;

    /**
     * Code from DatasourceType. It is boxed, so it can be null, which DatasourceType.fromValue
     * rejects.
     */
    private Integer type;

    /**
     * Primitive, so an unset category is 0.
     */
    private int cate;

    /**
     * Read as a JDBC URL, or for mbtiles as a file path that DatabaseHelper prefixes.
     */
    private String connParams;

    /**
     * Stored in the column user_name, while the property stays user.
     */
    @Column(name = "user_name")
    private String user;

    private String pwd;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public int getCate() {
        return cate;
    }

    public void setCate(int cate) {
        this.cate = cate;
    }

    public String getConnParams() {
        return connParams;
    }

    public void setConnParams(String connParams) {
        this.connParams = connParams;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
