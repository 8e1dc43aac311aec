/*
 * Base entity for all service kinds, stored in one table where the dtype column tells the
 * subclasses apart. ServiceAnnotation and ServiceFunction add their own columns and set type in
 * their constructors.
 */
package com.garralin.ime.core.entity;

import java.util.Date;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 服务元数据, 各类服务存于同一张表, dtype 为服务类型名称.
 * status: 0 停止, 1 运行, 9 异常.
 */
@Entity
@Table(name = "TB_SERVICE")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "dtype")
public class Service {

    /**
     * UUID string assigned by Hibernate's uuid2 generator on first persist.
     */
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;

    /**
     * ServiceRepository looks services up and deletes them by this name.
     */
    private String name;

    private String alias;

    /**
     * Numeric ServiceType code. Subclass constructors set it, so a plain Service leaves it null.
     */
    private Integer type;

    /**
     * Primitive, so a new service starts at 0, which ServiceStatus labels stopped.
     */
    private int status;

    private String description;

    /**
     * Not filled in by this class. Callers set it.
     */
    private Date createTime;

    /**
     * Many services may share one data source, and JPA loads a many-to-one eagerly by default.
     */
    @ManyToOne
    private DataSource dataSource;

    private String datasetName;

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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }
}
