/*
 * Annotation service stored in the shared service table with dtype "annotation3". It adds the
 * process config and the port.
 */
package com.garralin.ime.core.entity;

import com.garralin.ime.core.constants.ServiceType;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * 立体注记服务: config 为注记进程的配置 json, port 为运行中进程的端口
 */
@Entity
@DiscriminatorValue("annotation3")
public class ServiceAnnotation extends Service {

    /**
     * Column length 4000, so the database may reject longer config text.
     */
    @Column(length = 4000)
    private String config;

    private Integer port;

    /**
     * Sets type to ServiceType.Annotation3.value, which is 3, for every new instance.
     */
    public ServiceAnnotation() {
        setType(ServiceType.Annotation3.value);
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
