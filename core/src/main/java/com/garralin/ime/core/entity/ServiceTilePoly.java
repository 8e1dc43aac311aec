/*
 * One dataset of a polymeric tile service: a row linking the owning ServiceTile, a DataSource and
 * a dataset name, written by saveTilePoly in list order.
 */
package com.garralin.ime.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 聚合瓦片服务的一个数据集, 按保存顺序决定优先级
 */
@Entity
@Table(name = "TB_SERVICE_TILE_POLY")
public class ServiceTilePoly {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Hidden from JSON and has no getter; saveTilePoly fills it just before saving so the row
     * points at the stored service.
     */
    @JsonIgnore
    @ManyToOne
    private ServiceTile serviceTile;

    @ManyToOne
    private DataSource dataSource;

    private String datasetName;

    public void setServiceTile(ServiceTile serviceTile) {
        this.serviceTile = serviceTile;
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
