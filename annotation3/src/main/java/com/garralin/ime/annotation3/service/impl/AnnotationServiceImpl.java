/*
 * Manages annotation services that each run as a separate local process, and forwards tile
 * requests to them. publish checks the name, data source, connection and config, builds a
 * ConfigJson, starts a process through the manager and then saves the service with status 1. Once
 * the application is ready, startAll restarts every stored annotation service with status 1, and
 * on shutdown the manager is cleared. getData sends x/y/l tile coordinates over HTTP to the
 * service's port on localhost. Status 1 means running, 0 stopped and 9 failed.
 */
package com.garralin.ime.annotation3.service.impl;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.garralin.ime.annotation3.dao.DatasourceAnnotation;
import com.garralin.ime.annotation3.dto.AnnotationDatabase;
import com.garralin.ime.annotation3.dto.ConfigJson;
import com.garralin.ime.annotation3.manager.AnnotationProcessManager;
import com.garralin.ime.annotation3.service.IAnnotationService;
import com.garralin.ime.core.constants.ServiceType;
import com.garralin.ime.core.dao.ServiceRepository;
import com.garralin.ime.core.entity.DataSource;
import com.garralin.ime.core.entity.ServiceAnnotation;
import com.garralin.ime.core.service.IDataSourceService;
import com.garralin.ime.core.service.IServiceMetaService;

import java.net.URI;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class AnnotationServiceImpl implements IAnnotationService
{
    private static final Logger logger = LoggerFactory.getLogger(AnnotationServiceImpl.class);

    @Resource
    private IServiceMetaService metaService;

    @Resource
    IDataSourceService dataSourceService;

    @Resource
    DatasourceAnnotation datasourceAnnotation;

    @Resource
    private AnnotationProcessManager apm;

    @Resource
    private ServiceRepository serviceDao;

    /**
     * Runs when the bean is destroyed and hands cleanup of running processes to the process
     * manager.
     */
    @PreDestroy
    private void stopAll()
    {
        apm.clear();
    }

    /**
     * 程序启动后清除遗留进程, 重新启动状态为 1 的立体注记服务
     */
    @EventListener(ApplicationReadyEvent.class)
    public void startAll()
    {
        apm.clearAllProcesses();
        // Only ServiceAnnotation entities with status 1 are restarted. Each one goes through
        // start(), so a failure is saved as status 9 instead of stopping the loop.
        serviceDao.findAll().forEach(s ->
        {
            if (s instanceof ServiceAnnotation && s.getStatus() == 1)
            {
                start((ServiceAnnotation) s);
            }
        });
    }

    @Override
    public ServiceAnnotation publish(String name, String alias, String datasource,
            String dataset, String description, String config)
    {
        // The name, data source, connection and config checks all run before any process starts or
        // anything is saved, so a failed Assert leaves no stored service.
        Assert.state(!metaService.isServiceExist(name), "服务已经存在");

        DataSource source = dataSourceService.findById(datasource);
        Assert.notNull(source, "数据源不存在" + source);

        // The connection is used only to check the config, and the finally block closes it even
        // when the check fails.
        Connection connection = datasourceAnnotation.connect(source, dataset);
        Assert.notNull(connection, "数据源连接失败");

        ConfigJson configJson;
        try
        {
            configJson = toConfigJson(source, dataset, config);
            // check returns null when the config is usable and an error message otherwise.
            String error = configJson.check(connection);
            Assert.isNull(error, "配置不可用 : " + error);
        }
        finally
        {
            IoUtil.close(connection);
        }

        ServiceAnnotation service = new ServiceAnnotation();
        service.setName(name);
        service.setAlias(alias);
        service.setCreateTime(new Date());
        service.setDescription(description);
        service.setDataSource(source);
        service.setDatasetName(dataset);
        service.setType(ServiceType.Annotation3.value);

        // The process starts before the status is set and the service is saved, so if apm.start
        // throws, nothing is saved.
        apm.start(service, configJson);

        service.setStatus(1);
        metaService.saveService(service);
        logger.info("发布立体注记服务成功：{}", name);
        return service;
    }

    @Override
    public String getData(String serviceName, int x, int y, int l)
    {
        ServiceAnnotation sa = metaService.getAnnotationService(serviceName);
        // Requires status 1, a port and a live process according to apm.valid; otherwise an
        // IllegalStateException is thrown.
        Assert.state(sa.getStatus() == 1 && sa.getPort() != null, "服务异常");
        Assert.state(apm.valid(sa), "注记服务进程不存在");
        // forward the tile request to the local annotation process
        String url = String
                .format("http://localhost:%d/json?x=%d&y=%d&l=%d", sa.getPort(), x, y, l);
        // The process's response body comes back unchanged as a string.
        return HttpUtil.get(url);
    }

    @Override
    public void delete(ServiceAnnotation sa)
    {
        // stop is called only for a live process, so deleting a service whose process is gone
        // still removes its metadata.
        if (apm.valid(sa))
        {
            apm.stop(sa);
        }

        metaService.delete(sa.getName());
    }

    @Override
    public void start(ServiceAnnotation sa)
    {
        try
        {
            // Catching Error as well means a bad config JSON or a failed start both end in status
            // 9. The service is saved in every case.
            apm.start(sa, JSONUtil.toBean(sa.getConfig(), ConfigJson.class));
            sa.setStatus(1);
            logger.info("启动服务 {} 成功", sa.getName());
        }
        catch (Exception | Error e)
        {
            // status 9 marks a service that failed to start
            sa.setStatus(9);
            logger.error("启动服务 {} 失败 : {}", sa.getName(), e.getMessage());
        }
        metaService.saveService(sa);
    }

    private ConfigJson toConfigJson(DataSource source, String dataset, String config)
    {
        // config must be a JSON object. Missing keys take the defaults below.
        JSONObject jsonObject = JSONUtil.parseObj(config);
        ConfigJson configJson = new ConfigJson();
        configJson.setMaxZoom(getInt(jsonObject, "maxZoom", 24));
        configJson.setRadius(getInt(jsonObject, "radius", 100));

        AnnotationDatabase ad = new AnnotationDatabase();
        String connParams = source.getConnParams();
        // strip the "jdbc:" prefix so the connection string parses as a URI
        URI uri = URI.create(connParams.replace("jdbc:", ""));
        ad.setHost(uri.getHost());
        ad.setPort(uri.getPort());
        ad.setDatabase(uri.getPath().replace("/", ""));
        ad.setUser(source.getUser());
        ad.setPassword(source.getPwd());
        // Any scheme containing "postgres" maps to "pg". Other schemes, such as "mysql", are used
        // as they are.
        String type = uri.getScheme().contains("postgres") ? "pg" : uri.getScheme();
        ad.setType(type);
        ad.setLonField(getString(jsonObject, "lonField", "x"));
        ad.setLatField(getString(jsonObject, "latField", "y"));
        // The default is the literal text "null". It passes the isNotEmpty filter and ends up in
        // the select list, whereas the null priorityField default is filtered out.
        ad.setField1(getString(jsonObject, "field1", "null"));
        ad.setField2(getString(jsonObject, "field2", "null"));
        ad.setField3(getString(jsonObject, "field3", "null"));
        ad.setPriorityField(getString(jsonObject, "priorityField", null));

        List<String> fields = new ArrayList<>();
        fields.add(ad.getLonField());
        fields.add(ad.getLatField());
        fields.add(ad.getPriorityField());
        fields.add(ad.getField1());
        fields.add(ad.getField2());
        fields.add(ad.getField3());
        // With all defaults, fieldString is "x,y,null,null,null", giving "select x as lon, y as
        // lat, x,y,null,null,null from <dataset>". The lon and lat columns are selected twice,
        // once under the aliases.
        String fieldString = fields.stream().filter(CharSequenceUtil::isNotEmpty)
                .collect(Collectors.joining(","));
        ad.setQuerySql(
                String.format("select %s as lon, %s as lat, %s from %s", ad.getLonField(),
                        ad.getLatField(), fieldString, dataset));

        configJson.setDb(ad);
        return configJson;
    }

    private int getInt(JSONObject jsonObject, String key, int defaultValue)
    {
        if (jsonObject.containsKey(key))
        {
            return jsonObject.getInt(key);
        }
        return defaultValue;
    }

    private String getString(JSONObject jsonObject, String key, String defaultValue)
    {
        if (jsonObject.containsKey(key))
        {
            return jsonObject.getStr(key);
        }
        return defaultValue;
    }

    @Override
    public void stop(ServiceAnnotation sa)
    {
        // Unlike delete, there is no apm.valid check here. Status 0 is set and saved only if
        // apm.stop returns normally.
        apm.stop(sa);
        sa.setStatus(0);
        metaService.saveService(sa);
    }
}
