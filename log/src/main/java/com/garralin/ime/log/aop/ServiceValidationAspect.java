/*
 * Around every method of classes in an action package under com.garralin.ime, lets the call run
 * only when the target class is one of a fixed set of names, or when its first argument names a
 * service that the metadata service finds with status 1. Otherwise an error is logged and the
 * method is not run. Any Throwable from the call is logged by message only, so in every blocked or
 * failed case the caller gets null.
 */
package com.garralin.ime.log.aop;

import com.garralin.ime.core.entity.Service;
import com.garralin.ime.core.service.IServiceMetaService;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 服务合法性验证切面
 */
@Order(10)
@Aspect
@Component
public class ServiceValidationAspect{

    @Resource
    private IServiceMetaService metaService;

    Logger logger = LoggerFactory.getLogger(this.getClass());

    @Around("execution(* com.garralin.ime.*.action.*.*(..))")
    public Object doAround(ProceedingJoinPoint jp) {
        Object result = null;
        Object[] args = jp.getArgs();
        String className = jp.getTarget().getClass().getSimpleName();
        // Matching uses the simple class name of the target, so a class with one of these names in
        // any action package skips the service check.
        if("GProcess".equals(className) || "Fts".equals(className) || "GeocodeServer".equals(className)
                || "GeometryServer".equals(className) || "Ping".equals(className) || "RegionServer".equals(className)
                || "RouteServer".equals(className) || "ServiceMetaServer".equals(className)
                || "Calculate".equals(className) || "Transform".equals(className)) {
            try {
                result = jp.proceed(args);
            } catch (Throwable e) {
                logger.error(e.getMessage());
            }
        }else {
            // Non-exempt action methods must take the service name as their first argument; with
            // no arguments, or a null first argument, this line throws.
            String serviceName = args[0].toString();
            Service service = metaService.getServiceByName(serviceName);
            if (service != null && service.getStatus() == 1) {
                try {
                    result = jp.proceed(args);
                } catch (Throwable e) {
                    logger.error(e.getMessage());
                }
            } else {
                logger.error("服务名称：" + serviceName + "不能使用！，原因是服务不存在或未启动。");
            }
        }
        return result;
    }
}
