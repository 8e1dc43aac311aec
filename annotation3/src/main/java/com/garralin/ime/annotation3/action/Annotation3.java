package com.garralin.ime.annotation3.action;

import cn.hutool.json.JSONUtil;

import com.garralin.ime.annotation3.service.IAnnotationService;

import io.swagger.annotations.Api;

import javax.annotation.Resource;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @desc 立体注记服务接口
 **/
@Api(value = "三维注记服务", tags = "三维注记服务")
@RestController
@RequestMapping(value = "/rest/{serviceName}/annotation3")
public class Annotation3 {

    // 立体注记服务
    @Resource
    private IAnnotationService annotationService;

    /**
     * @desc 立体注记瓦片
     * @param serviceName 立体注记服务名称
     * @param x 瓦片x
     * @param y 瓦片y
     * @param l 瓦片层级
     * @return 瓦片数据
     */
    @GetMapping
    public ResponseEntity<Object> doService(
            @PathVariable String serviceName,
            @RequestParam int x,
            @RequestParam int y,
            @RequestParam int l
    ) {
        // 查询数据
        String result = annotationService.getData(serviceName, x, y, l);
        // feature 数组
        return ResponseEntity.ok(JSONUtil.parseArray(result));
    }


}
