package com.garralin.ime.annotation3.service;

import com.garralin.ime.core.entity.ServiceAnnotation;

public interface IAnnotationService {

    /**
     * @desc 立体注记服务发布
     * @param name 服务名称
     * @param datasource 数据源
     * @param dataset 数据集
     * @param table 注记表
     * @param config 高级配置
     * @param remark 描述信息
     * @return 立体注记服务
     */
    ServiceAnnotation publish(String name, String datasource, String dataset, String table, String config, String remark);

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
