/*
 * Street-view service entity stored under discriminator street; the constructor presets the type,
 * so callers need not set it.
 */
package com.garralin.ime.core.entity;

import com.garralin.ime.core.constants.ServiceType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * 街景服务
 */
@Entity
@DiscriminatorValue("street")
public class ServiceStreet extends Service {

    public ServiceStreet() {
        setType(ServiceType.Street.value);
    }
}
