/*
 * Function service with dtype "function" and no columns of its own.
 */
package com.garralin.ime.core.entity;

import com.garralin.ime.core.constants.ServiceType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * 功能服务, 如路径规划 FUNCTION_RouteServer, 只有启停状态
 */
@Entity
@DiscriminatorValue("function")
public class ServiceFunction extends Service {

    /**
     * Sets type to ServiceType.Function.value, which is 4.
     */
    public ServiceFunction() {
        setType(ServiceType.Function.value);
    }
}
