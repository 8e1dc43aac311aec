/*
 * Spring bean that gives string and typed access to properties of the injected Environment.
 */
package com.garralin.ime.core.config;

import javax.annotation.Resource;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 读取系统配置
 */
@Component
public class EnvHelper {

    @Resource
    private Environment env;

    public String get(String key) {
        return env.getProperty(key);
    }

    /**
     * Typed lookup. The default applies only when the key is absent.
     */
    public <T> T get(String key, Class<T> type, T defaultValue) {
        return env.getProperty(key, type, defaultValue);
    }
}
