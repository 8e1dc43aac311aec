/*
 * Exposes WGS-84/GCJ-02 conversion of WKT geometries as POST-only endpoints under /rest/transform,
 * passing the wkt parameter to TransformHelper and wrapping the converted WKT with
 * BaseResultResponse.ok.
 */
package com.garralin.ime.function.action;

import com.garralin.ime.core.domain.BaseResponse;
import com.garralin.ime.core.domain.BaseResultResponse;
import com.garralin.ime.function.component.TransformHelper;

import io.swagger.annotations.Api;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 坐标系转换相关接口
 */
@Api(tags = "地球坐标（WGS-84）与火星坐标（GCJ－2）转换")
@RestController
@RequestMapping("/rest/transform")
public class Transform {

    @Resource
    private TransformHelper transformHelper;

    @PostMapping("w2g")
    public BaseResponse w2g(@RequestParam String wkt){
        return BaseResultResponse.ok(transformHelper.w2g(wkt));
    }

    /**
     * g2w uses the one-step approximate inverse, while g2wExact below runs the bisection search on
     * each vertex for a closer result.
     */
    @PostMapping("g2w")
    public BaseResponse g2w(@RequestParam String wkt){
        return BaseResultResponse.ok(transformHelper.g2w(wkt));
    }

    @PostMapping("g2wExact")
    public BaseResponse g2wExact(@RequestParam String wkt){
        return BaseResultResponse.ok(transformHelper.g2wExact(wkt));
    }
}
