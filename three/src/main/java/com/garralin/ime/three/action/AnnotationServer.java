/*
 * Serves annotation tiles for one named service and delegates every lookup to IThreeService. The
 * root endpoint first checks the TERRAIN license module and then returns the service metadata
 * wrapped in a BaseResultResponse. The /data endpoint fetches one Annotation tile by level, row
 * and column and streams its raw bytes.
 */
package com.garralin.ime.three.action;

import com.garralin.ime.core.constants.TileType;
import com.garralin.ime.core.domain.BaseResultResponse;
import com.garralin.ime.license.authorize.IME_MODULE;
import com.garralin.ime.license.authorize.LicenseCheck;
import com.garralin.ime.three.domain.Tile;
import com.garralin.ime.three.service.IThreeService;

import io.swagger.annotations.Api;

import java.util.concurrent.TimeUnit;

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

@Api(value = "瓦片注记服务", tags = { "瓦片注记服务" })
@RestController
@RequestMapping("/rest/{serviceName}/annotation")
public class AnnotationServer {
	// The shared service that supplies both the metadata and the tile bytes for these endpoints.
	@Autowired
	IThreeService threeService;

	@GetMapping(value = "", produces = { MediaType.APPLICATION_JSON_VALUE })
	public BaseResultResponse info(@PathVariable("serviceName") String serviceName) {
		LicenseCheck.checkModule(IME_MODULE.TERRAIN);
		return BaseResultResponse.ok(threeService.getMeta(serviceName));
	}

	@GetMapping(value = "/data", produces = { MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity doService(@PathVariable("serviceName") String serviceName, @RequestParam("level") int level,
			@RequestParam("row") int row, @RequestParam("col") int col) {
		// The clock is read before the lookup and again after the null check, so the reported
		// duration covers the service read. For example, readings of 1000 and 1012 give dur=12.
		long time1 = System.currentTimeMillis();
		// The service takes row and column before level, which is not the order of the request
		// parameters.
		Tile tile = threeService.getTile(serviceName, TileType.Annotation.name, row, col, level);
		// A missing tile becomes an HTTP 404 rather than an empty body.
		if (tile == null) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "地形瓦片不存在");
		}
		long time2 = System.currentTimeMillis();

		String serverTime = "mongo;desc=\"Mongo Read\";dur=" + (time2 - time1);

		// The bytes go out as octet-stream with a 30-day max-age, so clients may reuse a tile
		// without asking again.
		return ResponseEntity.ok()
				.header("Server-Timing", serverTime)
				.contentType(MediaType.APPLICATION_OCTET_STREAM)
				.cacheControl(CacheControl.maxAge(30, TimeUnit.DAYS))
				.body(tile.getData());
	}
}
