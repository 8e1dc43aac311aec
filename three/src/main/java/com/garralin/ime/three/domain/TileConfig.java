/*
 * JAXB mapping for a "service" XML root. Access type NONE binds only the annotated fields, so
 * elements are named isPolymeric, polyType and sources after the fields. Each entry in sources
 * maps to a nested TileConfig2 element.
 */
package com.garralin.ime.three.domain;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "service")
@XmlAccessorType(XmlAccessType.NONE)
public class TileConfig {

    /**
     * The element name comes from the field, not from the isPolymeric/setPolymeric accessors.
     */
    @XmlElement
    private boolean isPolymeric;
    @XmlElement
    private String polyType;
    @XmlElement
    private List<TileConfig2> sources;

    public boolean isPolymeric() {
        return isPolymeric;
    }

    public void setPolymeric(boolean polymeric) {
        isPolymeric = polymeric;
    }

    public String getPolyType() {
        return polyType;
    }

    public void setPolyType(String polyType) {
        this.polyType = polyType;
    }

    public List<TileConfig2> getSources() {
        return sources;
    }

    public void setSources(List<TileConfig2> sources) {
        this.sources = sources;
    }
}
