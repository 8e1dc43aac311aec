/*
 * Carries a dataset name with its DataSource through JAXB, binding only the two annotated fields.
 */
package com.garralin.ime.three.domain;

import com.garralin.ime.core.entity.DataSource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One source of a tile service's configuration: the dataset and its data source.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class TileConfig2 {

    @XmlElement
    private String dataset;

    @XmlElement
    private DataSource source;

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public DataSource getSource() {
        return source;
    }

    public void setSource(DataSource source) {
        this.source = source;
    }
}
