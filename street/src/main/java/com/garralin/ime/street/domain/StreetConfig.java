/*
 * Holds one street service's settings, bound from an XML service element, naming the dataset and
 * the data source it is read from.
 */
package com.garralin.ime.street.domain;

import com.garralin.ime.core.entity.DataSource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With access type NONE, only the fields marked XmlElement, dataset and source, take part in XML
 * binding.
 */
@XmlRootElement(name = "service")
@XmlAccessorType(XmlAccessType.NONE)
public class StreetConfig {

    /**
     * Not bound to XML; datasource and datasourceid are set only through their setters.
     */
    private String datasource;

    private String datasourceid;

    @XmlElement
    private String dataset;

    @XmlElement
    private DataSource source;

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getDatasourceid() {
        return datasourceid;
    }

    public void setDatasourceid(String datasourceid) {
        this.datasourceid = datasourceid;
    }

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
