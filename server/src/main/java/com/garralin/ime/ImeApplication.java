/*
 * Spring Boot entry point with scheduling enabled; excluding the two Mongo auto-configurations
 * means no default MongoDB client or template is created at startup.
 */
package com.garralin.ime;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 启动类; MongoDB 连接由各数据源自行管理, 不使用自动配置
 */
@EnableScheduling
@SpringBootApplication(exclude = {MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
public class ImeApplication {

    public static void main(String[] args) {
        SpringApplication.run(ImeApplication.class, args);
    }
}
