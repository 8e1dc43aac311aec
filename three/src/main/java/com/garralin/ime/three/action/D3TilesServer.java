package com.garralin.ime.three.action;

import com.garralin.ime.core.constants.TileType;
import com.garralin.ime.core.domain.BaseResponse;
import com.garralin.ime.license.authorize.IME_MODULE;
import com.garralin.ime.license.authorize.LicenseCheck;
import com.garralin.ime.three.domain.Tile;
import com.garralin.ime.three.service.IThreeService;

import io.swagger.annotations.Api;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.HandlerMapping;

@Api(value = "倾斜模型服务", tags = { "倾斜模型服务" })
@RestController
@RequestMapping("/rest/{serviceName}/3dtiles")
public class D3TilesServer {
	@Autowired
	IThreeService threeService;

	@GetMapping
	public ResponseEntity info(@PathVariable("serviceName") String serviceName) {
		LicenseCheck.checkModule(IME_MODULE.THREEDMODEL);

		String filename = "tileset.json";
		// The root URL always resolves to the tileset.json entry, which is the entry point of a 3D
		// Tiles tileset.
		Tile tile = threeService.getTile(serviceName, TileType.Tiles3.name, filename);
		if (tile == null) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "3dtiles不存在");
		}
		return ResponseEntity.ok()
				.contentType(MediaType.APPLICATION_JSON)
				.body(tile.getData());
	}

	@PostMapping(value = "/config", produces = { MediaType.APPLICATION_JSON_VALUE }, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	public BaseResponse serviceConfig(@PathVariable("serviceName") String serviceName, @RequestBody String config) {
		LicenseCheck.checkModule(IME_MODULE.THREEDMODEL);
		// The request body is handed to the service as an unparsed string, and the reply carries
		// no data beyond the ok status.
		threeService.saveConfig(serviceName, config);
		return BaseResponse.ok();
	}

	@GetMapping(value = "/config.json", produces = { MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity getConfig(@PathVariable("serviceName") String serviceName) {
		LicenseCheck.checkModule(IME_MODULE.THREEDMODEL);

		String filename = "config.json";
		Tile tile = threeService.getTile(serviceName, TileType.Tiles3.name, filename);
		// An absent config is not treated as an error: the endpoint answers 200 with an empty JSON
		// object.
		if (tile == null) {
			return ResponseEntity.ok()
					.contentType(MediaType.APPLICATION_JSON)
					.body("{}");
		}
		return ResponseEntity.ok()
				.contentType(MediaType.APPLICATION_JSON)
				.body(tile.getData());
	}

	// Spring prefers the more specific mappings in this class (the root, /config and /config.json)
	// over this catch-all pattern.
	@GetMapping("/**")
	public ResponseEntity<Object> doService(@PathVariable("serviceName") String serviceName,
			HttpServletRequest request) {
		String path = request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE).toString();
		String bestMatchingPattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE).toString();

		// Drops the segments fixed by the pattern and keeps the rest as the file name. With the
		// example above, the result is data/tile_0.b3dm, subfolders included.
		String filename = new AntPathMatcher().extractPathWithinPattern(bestMatchingPattern, path);

		long time1 = System.currentTimeMillis();

		LicenseCheck.checkModule(IME_MODULE.THREEDMODEL);

		// An empty remainder falls back to tileset.json, which matches the root endpoint.
		if (StringUtils.isBlank(filename)) {
			filename = "tileset.json";
		}
		Tile tile = threeService.getTile(serviceName, TileType.Tiles3.name, filename);
		if (tile == null) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "3dtiles不存在");
		}
		long time2 = System.currentTimeMillis();

		String serverTime = "mongo;desc=\"Mongo Read\";dur=" + (time2 - time1);

		// The extension test ignores case, so TILESET.JSON is also served as JSON. Any other name
		// goes out as octet-stream.
		if (filename.toLowerCase().endsWith(".json")) {
			return ResponseEntity.ok()
					.header("Server-Timing", serverTime)
					.contentType(MediaType.APPLICATION_JSON)
					.cacheControl(CacheControl.maxAge(30, TimeUnit.DAYS))
					.body(tile.getData());
		}

		return ResponseEntity.ok()
				.header("Server-Timing", serverTime)
				.contentType(MediaType.APPLICATION_OCTET_STREAM)
				.cacheControl(CacheControl.maxAge(30, TimeUnit.DAYS))
				.body(tile.getData());
	}
}
