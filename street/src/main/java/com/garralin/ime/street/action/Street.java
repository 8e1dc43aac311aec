/*
 * Serves street-view data under a per-service path: two JSON endpoints find panorama metadata, by
 * nearest coordinate or by panorama id, and a third streams one image tile. Every handler runs the
 * module license check first, then passes the path's service name and its query parameters to the
 * injected street service.
 */
package com.garralin.ime.street.action;

import com.garralin.ime.core.domain.BaseResultResponse;
import com.garralin.ime.license.authorize.IME_MODULE;
import com.garralin.ime.license.authorize.LicenseCheck;
import com.garralin.ime.street.domain.StreetMeta;
import com.garralin.ime.street.domain.StreetTile;
import com.garralin.ime.street.service.IStreetService;

import io.swagger.annotations.Api;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@Api( value = "街景地图服务",tags = {"街景地图服务"})
@RestController
@RequestMapping(value = "/rest/{serviceName}/street")
public class Street {

    // The controller keeps no state of its own and forwards each request's serviceName to this
    // service.
    @Autowired
    IStreetService streetService;

    // The service's result is wrapped unchanged, so a lookup that finds nothing still returns a
    // response holding null.
    @GetMapping( value = "/nearest", produces = "application/json")
    public BaseResultResponse info(@PathVariable("serviceName") String  serviceName,
           @RequestParam("lng") double lng,@RequestParam("lat") double lat) {
        LicenseCheck.checkModule(IME_MODULE.TILE);  //模块是否可用
        StreetMeta info = streetService.getNearest(serviceName,lng,lat);
        return new BaseResultResponse(info);
    }

    // Shares the Java name info with the nearest handler; only the mappings tell them apart, and
    // this one looks metadata up by panorama id.
    @GetMapping(value = "/meta", produces = "application/json")
    public BaseResultResponse info(@PathVariable("serviceName") String  serviceName,
                                   @RequestParam("panoid") String panoid) {
        LicenseCheck.checkModule(IME_MODULE.TILE);  //模块是否可用
        StreetMeta info = streetService.getMeta(serviceName,panoid);
        return new BaseResultResponse(info);
    }

    @GetMapping(value = "/data")
    public ResponseEntity doService(@PathVariable("serviceName") String serviceName,
                                    @RequestParam("panoid") String panoid,
                                    @RequestParam("x") int x,
                                    @RequestParam("y") int y) {
        LicenseCheck.checkModule(IME_MODULE.TILE);  //模块是否可用
        StreetTile tile=streetService.getTile(serviceName,panoid,x,y);
        // A missing tile becomes HTTP 404 rather than an empty body.
        if (tile==null)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND,"街景瓦片不存在");
        // Falls back to PNG when the tile has no type; a type of jpg gives image/jpg.
        String imagetype="image/png";
        if (StringUtils.isNotBlank(tile.getType())) {
            imagetype="image/"+tile.getType();
        }
        // The 30-day max-age lets clients and proxies reuse a tile without asking again.
        return ResponseEntity.ok().contentType(MediaType.parseMediaType(imagetype))
                .cacheControl(CacheControl.maxAge(30, TimeUnit.DAYS)).body(tile.getData());
    }
}
