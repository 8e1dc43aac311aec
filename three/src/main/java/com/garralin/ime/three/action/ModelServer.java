/*
 * Returns raw 3D model data for one named service. After the THREEDMODEL license check, the /data
 * endpoint looks up a Model entry in IThreeService under the caller's key. It streams the bytes as
 * octet-stream with a 30-day cache lifetime, or answers 404 when the entry is absent.
 */
package com.garralin.ime.three.action;

import com.garralin.ime.core.constants.TileType;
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

@Api(value = "三维模型服务", tags = { "三维模型服务" })
@RestController
@RequestMapping("/rest/{serviceName}/model")
public class ModelServer {

	@Autowired
	IThreeService threeService;

	@GetMapping("/data")
	public ResponseEntity doService(@PathVariable("serviceName") String serviceName, @RequestParam("key") String key) {
		LicenseCheck.checkModule(IME_MODULE.THREEDMODEL);

		// The key is passed to the service unchanged as the entry name. No path extraction or
		// default name is applied here, unlike the 3D Tiles catch-all.
		Tile tile = threeService.getTile(serviceName, TileType.Model.name, key);
		if (tile == null) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "三维模型瓦片不存在");
		}
		// No Server-Timing header is added on this route. The 30-day max-age lets clients and
		// caches reuse the bytes.
		return ResponseEntity.ok()
				.contentType(MediaType.APPLICATION_OCTET_STREAM)
				.cacheControl(CacheControl.maxAge(30, TimeUnit.DAYS))
				.body(tile.getData());
	}
}
