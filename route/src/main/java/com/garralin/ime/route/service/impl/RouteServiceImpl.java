/*
 * Spring service that sends planning calls to one of two backends. changeRouteData picks the
 * backend to initialize from the data file's extension, and each planning method first checks the
 * FUNCTION_RouteServer status from the metadata service.
 */
package com.garralin.ime.route.service.impl;

import com.garralin.ime.core.entity.ServiceFunction;
import com.garralin.ime.core.service.IServiceMetaService;
import com.garralin.ime.route.domain.RouteParam;
import com.garralin.ime.route.domain.RouteResult;
import com.garralin.ime.route.exceptions.RoutePlanException;
import com.garralin.ime.route.service.IRouteService;

import java.io.File;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 路网规划服务
 */
@Service
public class RouteServiceImpl implements IRouteService {
    Logger logger = LoggerFactory.getLogger(RouteServiceImpl.class);

    @Resource
    private IServiceMetaService metaService;

    @Override
    public void changeRouteData(String routeDataFile){
        File file = new File(routeDataFile);
        if (!file.exists()) {
            logger.error("路网数据文件不存在"+routeDataFile);
            throw new RoutePlanException("路网数据文件不存在");
        }

        // The extension test ignores case: ".sq3" reloads the native backend, ".sqlite" sets the
        // SQLite backend's file, and any other extension changes nothing.
        String filename = routeDataFile.toLowerCase();
        if (filename.endsWith(".sq3")) {
            RouteAlgorithm.initWithData(routeDataFile);
        } else if(filename.endsWith(".sqlite")){
            RouteAlgorithm3.initWithData(routeDataFile);
        }
    }

    @Override
    public List<RouteResult> routePlan(RouteParam param) {
        ServiceFunction s = metaService.getFunctionService("FUNCTION_RouteServer");
        int serviceStatus=s.getStatus();
        // Status 9 and status 0 are rejected, each with its own message; any other value lets
        // planning proceed.
        if (serviceStatus==9)
            throw new RuntimeException("服务存在异常，无法正常启动！");
        else if (serviceStatus==0)
            throw new RuntimeException("服务没有启动，请联系管理员启动服务！");

        // Uses the native backend, which throws unless a .sq3 file was loaded successfully.
        return RouteAlgorithm.routePlan(param);
    }


    @Override
    public List<RouteResult> routePlan3(RouteParam param) {

        ServiceFunction s = metaService.getFunctionService("FUNCTION_RouteServer");
        int serviceStatus=s.getStatus();
        if (serviceStatus==9)
            throw new RuntimeException("服务存在异常，无法正常启动！");
        else if (serviceStatus==0)
            throw new RuntimeException("服务没有启动，请联系管理员启动服务！");

        // Uses the SQLite backend, which reads whatever .sqlite path was last set.
        return RouteAlgorithm3.routePlan(param);
    }
}
