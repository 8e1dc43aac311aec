/*
 * REST controller under /rest/admin that publishes and manages services and exposes access-log
 * statistics. Most handlers pass their parameters straight to one injected service and wrap the
 * return value with BaseResultResponse.ok. start, stop, delete and config first load the service
 * by name through getService, which fails when the name is unknown. They then branch on the
 * entity's runtime class to reach the annotation, street or tile service. The log handlers forward
 * optional filters to logService, and download renders its workbook into an in-memory xlsx
 * attachment.
 */
package com.garralin.ime.admin.action;

import com.garralin.ime.annotation3.service.IAnnotationService;
import com.garralin.ime.core.domain.BaseResponse;
import com.garralin.ime.core.domain.BaseResultResponse;
import com.garralin.ime.core.entity.DataSource;
import com.garralin.ime.core.entity.Service;
import com.garralin.ime.core.entity.ServiceAnnotation;
import com.garralin.ime.core.entity.ServiceFunction;
import com.garralin.ime.core.entity.ServiceStreet;
import com.garralin.ime.core.entity.ServiceTile;
import com.garralin.ime.core.service.IDataSourceService;
import com.garralin.ime.core.service.IServiceMetaService;
import com.garralin.ime.log.service.IServiceLogService;
import com.garralin.ime.route.service.IRouteService;
import com.garralin.ime.street.service.IStreetService;
import com.garralin.ime.three.service.IThreeService;

import io.swagger.annotations.Api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.annotation.Resource;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务管理接口: 注册数据源, 发布、更新、启停、删除服务, 读取服务配置, 加载路网数据, 日志统计
 */
@Api(value = "服务管理", tags = "服务管理")
@RestController
@RequestMapping("/rest/admin")
public class ServiceMetaServer {

    /**
     * Shared by stats and radio: their date parameters must match this pattern exactly, down to
     * seconds, or Spring fails to bind them.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Resource
    private IServiceMetaService metaService;
    @Resource
    private IDataSourceService dataSourceService;
    @Resource
    private IAnnotationService annotationService;
    @Resource
    private IStreetService streetService;
    @Resource
    private IThreeService threeService;
    @Resource
    private IRouteService routeService;
    @Resource
    private IServiceLogService logService;

    /**
     * 注册数据源, 返回带 id 的数据源
     */
    @PostMapping("/datasource")
    public BaseResponse addDataSource(DataSource dataSource) {
        // DataSource is bound from request parameters as a model attribute, not from a JSON body;
        // the response carries the saved entity, including its generated id.
        return BaseResultResponse.ok(dataSourceService.save(dataSource));
    }

    @PostMapping("/annotation3/publish")
    public BaseResponse publishAnnotation3(@RequestParam String name, @RequestParam(required = false) String alias,
                                           @RequestParam String datasource, @RequestParam String dataset,
                                           @RequestParam(required = false) String description,
                                           @RequestParam(required = false, defaultValue = "{}") String config) {
        // Spring enforces the required parameters before this runs; config falls back to the
        // literal {} when omitted, while alias and description may arrive as null.
        return BaseResultResponse.ok(annotationService.publish(name, alias, datasource, dataset, description, config));
    }

    @PostMapping("/street/publish")
    public BaseResponse publishStreet(@RequestParam String name, @RequestParam(required = false) String alias,
                                      @RequestParam String datasource, @RequestParam String dataset,
                                      @RequestParam(required = false) String description) {
        // alias and description may be null here; the response wraps whatever
        // streetService.publish returns.
        return BaseResultResponse.ok(streetService.publish(name, alias, datasource, dataset, description));
    }

    @PostMapping("/street/update")
    public BaseResponse updateStreet(@RequestParam String name, @RequestParam(required = false) String alias,
                                     @RequestParam(required = false) String datasource,
                                     @RequestParam(required = false) String dataset,
                                     @RequestParam(required = false) String description) {
        // Only name is required on update, so any of the other fields may reach
        // streetService.update as null.
        return BaseResultResponse.ok(streetService.update(name, alias, datasource, dataset, description));
    }

    @PostMapping("/tile/publish")
    public BaseResponse publishTile(@RequestParam String name, @RequestParam(required = false) String alias,
                                    @RequestParam String tileType, @RequestParam String datasource,
                                    @RequestParam String dataset, @RequestParam(required = false) String description) {
        // tileType is forwarded as text; the typed lookups later compare the stored value with
        // TileType names.
        return BaseResultResponse.ok(threeService.publish(name, alias, tileType, datasource, dataset, description));
    }

    /**
     * 聚合瓦片服务: datasource 与 dataset 为逗号分隔、按位置对应的列表, polyType 为 top 时前面的数据集优先
     */
    @PostMapping("/tile/poly/publish")
    public BaseResponse publishTilePoly(@RequestParam String name, @RequestParam(required = false) String alias,
                                        @RequestParam String tileType, @RequestParam String datasource,
                                        @RequestParam String dataset, @RequestParam(required = false) String polyType,
                                        @RequestParam(required = false) String description) {
        // Uses the longer publish overload with a literal true and the optional polyType; for
        // example, datasource=a,b and dataset=x,y pair a with x and b with y, and with polyType
        // top, x takes precedence.
        return BaseResultResponse.ok(threeService.publish(name, alias, tileType, datasource, dataset, true, polyType, description));
    }

    @PostMapping("/tile/update")
    public BaseResponse updateTile(@RequestParam String name, @RequestParam(required = false) String alias,
                                   @RequestParam String tileType, @RequestParam(required = false) String datasource,
                                   @RequestParam(required = false) String dataset,
                                   @RequestParam(required = false) String description) {
        // tileType stays required on update, while datasource and dataset may be null.
        return BaseResultResponse.ok(threeService.update(name, alias, tileType, datasource, dataset, description));
    }

    @PostMapping("/tile/poly/update")
    public BaseResponse updateTilePoly(@RequestParam String name, @RequestParam(required = false) String alias,
                                       @RequestParam String tileType, @RequestParam(required = false) String datasource,
                                       @RequestParam(required = false) String dataset,
                                       @RequestParam(required = false) String polyType,
                                       @RequestParam(required = false) String description) {
        // Same as updateTile, but through the overload that also takes true and polyType.
        return BaseResultResponse.ok(threeService.update(name, alias, tileType, datasource, dataset, true, polyType, description));
    }

    /**
     * 启动服务; 功能服务只设置状态
     */
    @PostMapping("/{serviceName}/start")
    public BaseResponse start(@PathVariable String serviceName) {
        // Assert throws IllegalArgumentException when no service has this name, before any branch
        // runs.
        Service service = getService(serviceName);
        // Dispatch is by runtime subclass; a service that matches none of the four checks is
        // returned unchanged, with nothing started.
        if (service instanceof ServiceAnnotation) {
            annotationService.start((ServiceAnnotation) service);
        } else if (service instanceof ServiceStreet) {
            streetService.start((ServiceStreet) service);
        } else if (service instanceof ServiceTile) {
            threeService.start((ServiceTile) service);
        } else if (service instanceof ServiceFunction) {
            // Function services are only marked: status 1 here and 0 in stop, persisted through
            // saveService, which copies the id back onto this same object.
            service.setStatus(1);
            metaService.saveService(service);
        }
        // The body is the same object the branch handled, so it reflects any changes the delegate
        // made on it.
        return BaseResultResponse.ok(service);
    }

    @PostMapping("/{serviceName}/stop")
    public BaseResponse stop(@PathVariable String serviceName) {
        // Mirror of start: the same lookup and the same branch order, with stop calls and status
        // 0.
        Service service = getService(serviceName);
        if (service instanceof ServiceAnnotation) {
            annotationService.stop((ServiceAnnotation) service);
        } else if (service instanceof ServiceStreet) {
            streetService.stop((ServiceStreet) service);
        } else if (service instanceof ServiceTile) {
            threeService.stop((ServiceTile) service);
        } else if (service instanceof ServiceFunction) {
            service.setStatus(0);
            metaService.saveService(service);
        }
        return BaseResultResponse.ok(service);
    }

    @PostMapping("/{serviceName}/delete")
    public BaseResponse delete(@PathVariable String serviceName) {
        // Unknown names fail in getService before anything is deleted.
        Service service = getService(serviceName);
        if (service instanceof ServiceAnnotation) {
            annotationService.delete((ServiceAnnotation) service);
        } else if (service instanceof ServiceStreet) {
            streetService.delete((ServiceStreet) service);
        } else if (service instanceof ServiceTile) {
            threeService.delete((ServiceTile) service);
        } else {
            // Function services and any other subclass land here, so they cannot be removed
            // through this endpoint.
            throw new IllegalStateException("不支持删除的服务 : " + serviceName);
        }
        // Returns a bare success response without the service.
        return BaseResponse.ok();
    }

    /**
     * 街景或瓦片服务的配置
     */
    @GetMapping("/{serviceName}/config")
    public BaseResponse config(@PathVariable String serviceName) {
        Service service = getService(serviceName);
        // Street services are checked first; everything else must be a tile service.
        if (service instanceof ServiceStreet) {
            return BaseResultResponse.ok(streetService.getServiceConfig((ServiceStreet) service));
        }
        // Assert.state throws IllegalStateException for annotation, function or other services,
        // which carry no configuration here.
        Assert.state(service instanceof ServiceTile, "服务没有配置信息 : " + serviceName);
        return BaseResultResponse.ok(threeService.getServiceConfig((ServiceTile) service));
    }

    /**
     * 加载路网数据: .sq3 使用本地路径规划库, .sqlite 使用 SQLite 路网
     */
    @PostMapping("/route/data")
    public BaseResponse routeData(@RequestParam String file) {
        // The handler does no extension check itself; changeRouteData receives the path as given
        // and picks the engine.
        routeService.changeRouteData(file);
        return BaseResponse.ok();
    }

    @GetMapping("/log/type")
    public BaseResponse logsByType(@RequestParam(required = false) String type) {
        // type is optional, so null reaches logService when it is left out.
        return BaseResultResponse.ok(logService.getServiceLogsByType(type));
    }

    @GetMapping("/log/name")
    public BaseResponse logByName(@RequestParam String serviceName) {
        return BaseResultResponse.ok(logService.getServiceLogByName(serviceName));
    }

    @GetMapping("/log/overview")
    public BaseResponse overview() {
        return BaseResultResponse.ok(logService.getServiceOverviewInfo());
    }

    @GetMapping("/log/stats")
    public BaseResponse stats(@RequestParam(required = false) String serviceName,
                              @RequestParam(required = false) Integer statusType,
                              @RequestParam(required = false) @DateTimeFormat(pattern = DATE_PATTERN) Date startTime,
                              @RequestParam(required = false) @DateTimeFormat(pattern = DATE_PATTERN) Date endTime) {
        // All four filters are optional; any omitted one is passed as null, and the two dates use
        // DATE_PATTERN.
        return BaseResultResponse.ok(logService.getServiceStats(serviceName, statusType, startTime, endTime));
    }

    /**
     * legend 为 time、bytes 或 radio
     */
    @GetMapping("/log/classify")
    public BaseResponse classify(@RequestParam String legend, @RequestParam Float lowRange, @RequestParam Float highRange) {
        // lowRange and highRange are required and bound as Float, so a non-numeric value fails
        // binding before this runs.
        return BaseResultResponse.ok(logService.getServiceStatsClassify(legend, lowRange, highRange));
    }

    @GetMapping("/log/radio")
    public BaseResponse radio(@RequestParam(required = false) @DateTimeFormat(pattern = DATE_PATTERN) Date startTime,
                              @RequestParam(required = false) @DateTimeFormat(pattern = DATE_PATTERN) Date endTime) {
        // Both ends are optional and parsed with DATE_PATTERN; an absent end reaches logService as
        // null.
        return BaseResultResponse.ok(logService.getServiceStatsRadio(startTime, endTime));
    }

    @GetMapping("/log/sort")
    public BaseResponse sort(@RequestParam String sortInfo, @RequestParam Integer num) {
        // Both parameters are required; num must parse as an integer or binding fails.
        return BaseResultResponse.ok(logService.getServiceStatsSort(sortInfo, num));
    }

    @GetMapping("/log/detail")
    public BaseResponse detail(@RequestParam String serviceName) {
        return BaseResultResponse.ok(logService.getServiceStatsDetail(serviceName));
    }

    /**
     * type: 1 近 24 小时, 2 近 7 天, 3 近 30 天
     */
    @GetMapping("/log/qps")
    public BaseResponse qps(@RequestParam String serviceName, @RequestParam Integer type) {
        // type is forwarded without a range check, so values other than 1, 2 or 3 are left to
        // logService to handle.
        return BaseResultResponse.ok(logService.getServiceStatsQPS(serviceName, type));
    }

    @GetMapping("/log/rt")
    public BaseResponse responseTime(@RequestParam String serviceName, @RequestParam Long timeBegin, @RequestParam Long timeEnd) {
        // Unlike traffic, reference and client, both time bounds are required here, passed as Long
        // values.
        return BaseResultResponse.ok(logService.getServiceStatsRT(serviceName, timeBegin, timeEnd));
    }

    @GetMapping("/log/traffic")
    public BaseResponse traffic(@RequestParam(required = false) Long timeBegin, @RequestParam(required = false) Long timeEnd) {
        // Both bounds are optional; an omitted bound reaches getIPTraffic as null, as it does for
        // reference and client below.
        return BaseResultResponse.ok(logService.getIPTraffic(timeBegin, timeEnd));
    }

    @GetMapping("/log/reference")
    public BaseResponse reference(@RequestParam(required = false) Long timeBegin, @RequestParam(required = false) Long timeEnd) {
        return BaseResultResponse.ok(logService.getReferenceNum(timeBegin, timeEnd));
    }

    @GetMapping("/log/client")
    public BaseResponse client(@RequestParam(required = false) Long timeBegin, @RequestParam(required = false) Long timeEnd) {
        return BaseResultResponse.ok(logService.getClientNum(timeBegin, timeEnd));
    }

    @DeleteMapping("/log/{serviceName}")
    public BaseResponse deleteLogs(@PathVariable String serviceName) {
        // Removes logs by service name without first checking that the service exists, and returns
        // logService's result.
        return BaseResultResponse.ok(logService.deleteLogsByServiceName(serviceName));
    }

    /**
     * 下载服务调用统计表(xlsx)
     */
    @GetMapping("/log/download")
    public ResponseEntity<byte[]> download(@RequestParam(required = false) Long timeBegin,
                                           @RequestParam(required = false) Long timeEnd) throws IOException {
        // The workbook is rendered into memory because the response body is a byte array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the workbook after writing, even when write throws; an
        // IOException then propagates out of the handler.
        try (Workbook workbook = logService.logStatsDownload(timeBegin, timeEnd)) {
            workbook.write(out);
        }
        // Content-Disposition comes out as attachment; filename="log-stats.xlsx", and the content
        // type is the xlsx MIME type, so browsers save the bytes as a spreadsheet.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename("log-stats.xlsx").build().toString())
                .contentType(MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                .body(out.toByteArray());
    }

    private Service getService(String serviceName) {
        // The single lookup used by start, stop, delete and config.
        Service service = metaService.getServiceByName(serviceName);
        // Assert.notNull throws IllegalArgumentException, with the service name in its message,
        // when the lookup returns null.
        Assert.notNull(service, "服务不存在 : " + serviceName);
        return service;
    }
}
