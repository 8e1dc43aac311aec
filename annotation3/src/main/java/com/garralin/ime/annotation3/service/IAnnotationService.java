package com.garralin.ime.annotation3.service;

import com.garralin.ime.core.entity.ServiceAnnotation;

public interface IAnnotationService {

    /**
     * @desc 立体注记服务发布
     * @param name 服务名称
     * @param alias 服务别名
     * @param datasource 数据源 id
     * @param dataset 数据集 (注记表)
     * @param description 描述信息
     * @param config 高级配置
     * @return 立体注记服务
     */
    ServiceAnnotation publish(String name, String alias, String datasource, String dataset, String description, String config);

    /**
     * @desc 数据服务
     * @param serviceName 立体注记服务名称
     * @param x 瓦片 x 坐标
     * @param y 瓦片 y 坐标
     * @param l 瓦片层级信息
     * @return 响应 json 串
     */
    String getData(String serviceName, int x, int y, int l);

    /**
     * @desc 立体注记服务删除
     * @param annotation 立体注记服务
     */
    void delete(ServiceAnnotation annotation);

    void start(ServiceAnnotation annotation);

    void stop(ServiceAnnotation annotation);
}
