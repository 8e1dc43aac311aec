package com.garralin.ime.route.service;

import com.garralin.ime.route.domain.RouteParam;
import com.garralin.ime.route.domain.RouteResult;

import java.util.List;

/**
 * 路网规划服务
 */
public interface IRouteService {

    /**
     * 加载路网数据：.sq3 用本地库，.sqlite 用 SQLite
     *
     * @param routeDataFile 路网数据文件
     */
    void changeRouteData(String routeDataFile);

    /**
     * 基于本地库的路径规划
     */
    List<RouteResult> routePlan(RouteParam param);

    /**
     * 基于sqlite路网数据的路径规划
     */
    List<RouteResult> routePlan3(RouteParam param);
}
