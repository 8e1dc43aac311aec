/*
 * Exposes buffer, intersection and union operations over WKT geometries as REST endpoints under
 * /rest/calculate. Each endpoint accepts GET or POST with query or form parameters, delegates to
 * CalculateService and wraps the returned WKT string with BaseResultResponse.ok.
 */
package com.garralin.ime.function.action;

import com.garralin.ime.core.domain.BaseResponse;
import com.garralin.ime.core.domain.BaseResultResponse;
import com.garralin.ime.function.service.CalculateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "空间计算", tags = "空间计算")
@RestController
@RequestMapping("/rest/calculate")
public class Calculate {
    @Resource
    private CalculateService calculateService;

    /**
     * geographic is optional and defaults to false, which leaves the buffer in the input's own
     * coordinate units; distance is measured in those same units.
     */
    @ApiOperation("缓冲分析")
    @RequestMapping(value = "/buffer", method = {RequestMethod.GET, RequestMethod.POST})
    public BaseResponse buffer(@RequestParam String wkt,
                               @RequestParam double distance,
                               @RequestParam(required = false, defaultValue = "false") boolean geographic){
        return BaseResultResponse.ok(calculateService.buffer(wkt, distance, geographic));
    }

    /**
     * Both WKT inputs are required; a parse failure in either raises the service's
     * RuntimeException before any geometry operation runs.
     */
    @ApiOperation("交集")
    @RequestMapping(value = "/intersection", method = {RequestMethod.GET, RequestMethod.POST})
    public BaseResponse intersection(@RequestParam String wkt,
                               @RequestParam String wkt1){
        return BaseResultResponse.ok(calculateService.intersection(wkt, wkt1));
    }

    @ApiOperation("并集")
    @RequestMapping(value = "/union", method = {RequestMethod.GET, RequestMethod.POST})
    public BaseResponse union(@RequestParam String wkt,
                                     @RequestParam String wkt1){
        return BaseResultResponse.ok(calculateService.union(wkt, wkt1));
    }
}
