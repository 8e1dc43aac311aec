/*
 * Serves terrain for one named service. It returns the metadata, a layer.json built from the
 * metadata tag, and Terrain tiles addressed either by query parameters or by a
 * /{level}/{col}/{row}.terrain path. It also turns request text into coordinate lists or JTS
 * geometry for analyses done in IThreeService: point heights, line profiles, area statistics,
 * slope and aspect images, and earthwork volumes. Each endpoint checks the TERRAIN license module,
 * converts its input, calls one service method and wraps the result. Bad numbers or geometry fail
 * while the input is converted, before the service is reached.
 */
package com.garralin.ime.three.action;

import cn.hutool.core.util.StrUtil;

import com.garralin.ime.core.constants.TileType;
import com.garralin.ime.core.domain.BaseResultResponse;
import com.garralin.ime.core.domain.BaseResultsResponse;
import com.garralin.ime.license.authorize.IME_MODULE;
import com.garralin.ime.license.authorize.LicenseCheck;
import com.garralin.ime.three.domain.DemInfo;
import com.garralin.ime.three.domain.DemStatistic;
import com.garralin.ime.three.domain.EarthWork;
import com.garralin.ime.three.domain.TerrainTag;
import com.garralin.ime.three.domain.Tile;
import com.garralin.ime.three.domain.TileInfo;
import com.garralin.ime.three.service.IThreeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@Api(value = "三维地形服务", tags = { "三维地形服务" })
@RestController
@RequestMapping("/rest/{serviceName}/terrain")
public class TerrainServer {
	@Resource
	private IThreeService threeService;

	@GetMapping
	public BaseResultResponse info(@PathVariable String serviceName) {
		LicenseCheck.checkModule(IME_MODULE.TERRAIN);
		// 查询地形服务配置信息
		TileInfo info = threeService.getMeta(serviceName);
		return new BaseResultResponse(info);
	}

	@GetMapping("/data")
	public ResponseEntity tile(@PathVariable("serviceName") String serviceName, @RequestParam("level") int level,
			@RequestParam("row") int row, @RequestParam("col") int col) {
		long time1 = System.currentTimeMillis();

		LicenseCheck.checkModule(IME_MODULE.TERRAIN);

		// Row and column go to the service before level.
		Tile tile = threeService.getTile(serviceName, TileType.Terrain.name, row, col, level);
		if (tile == null) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "地形瓦片不存在");
		}
		long time2 = System.currentTimeMillis();

		String serverTime = "mongo;desc=\"Mongo Read\";dur=" + (time2 - time1);

		return ResponseEntity.ok()
				.header("Server-Timing", serverTime)
				.contentType(MediaType.APPLICATION_OCTET_STREAM)
				.cacheControl(CacheControl.maxAge(30, TimeUnit.DAYS))
				.body(tile.getData());
	}

	@GetMapping("layer.json")
	public ResponseEntity<TerrainTag> layerjson(@PathVariable("serviceName") String serviceName)
	{
		LicenseCheck.checkModule(IME_MODULE.TERRAIN);

		TileInfo info = threeService.getMeta(serviceName);
		// Only the tag stored in the metadata is served. Metadata without a tag yields 404.
		if (info.getTag() != null)
			return ResponseEntity.ok().body(info.getTag());
		throw new ResponseStatusException(HttpStatus.NOT_FOUND, "layer.json不存在");
	}

	// The column segment comes before the row. For example, /5/12/7.terrain gives level 5, col 12
	// and row 7.
	@GetMapping("/{level}/{col}/{row}.terrain")
	public ResponseEntity tile2(@PathVariable("serviceName") String serviceName, @PathVariable("level") int level,
			@PathVariable("row") int row, @PathVariable("col") int col) {
		long time1 = System.currentTimeMillis();

		LicenseCheck.checkModule(IME_MODULE.TERRAIN);

		// This reads the same Terrain entries as /data, so both URL forms return the same bytes
		// for the same level, row and column.
		Tile tile = threeService.getTile(serviceName, TileType.Terrain.name, row, col, level);
		if (tile == null) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "地形瓦片不存在");
		}
		long time2 = System.currentTimeMillis();

		String serverTime = "mongo;desc=\"Mongo Read\";dur=" + (time2 - time1);

		return ResponseEntity.ok()
				.header("Server-Timing", serverTime)
				.contentType(MediaType.APPLICATION_OCTET_STREAM)
				.cacheControl(CacheControl.maxAge(30, TimeUnit.DAYS))
				.body(tile.getData());
	}


	@ResponseBody
	@RequestMapping(value = "/height", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE })
	public BaseResultsResponse height(@PathVariable("serviceName") String serviceName,
			@RequestParam(value = "level", required = false, defaultValue = "-1") int level,
			@RequestParam("coords") String coords,
			@RequestParam(value = "surface", required = false, defaultValue = "false") boolean surface) {
		LicenseCheck.checkModule(IME_MODULE.TERRAIN);
		// Points are separated by ';' and each point is written as x,y. For example,
		// "116.3,39.9;116.4,40.0" gives two pairs. A point without a comma throws
		// ArrayIndexOutOfBoundsException, a non-number throws NumberFormatException, and values
		// after the second in a point are ignored.
		String[] points = coords.split(";");
		// The list is pre-sized to the point count and keeps the request order.
		List<double[]> xys = new ArrayList<>(points.length);
		for (String point : points) {
			String[] xy = point.split(",");
			xys.add(new double[]{Double.parseDouble(xy[0]), Double.parseDouble(xy[1])});
		}
		// When omitted, level defaults to -1 and surface to false, and both are passed to the
		// service unchanged.
		List<DemInfo> results = threeService.getHeight(serviceName, level, xys, surface);
		BaseResultsResponse res = new BaseResultsResponse();
		res.setResults(results);
		// totalCount is simply the size of the list the service returned.
		res.setTotalCount(results.size());
		return res;
	}

	@GetMapping(value = "/profile", produces = { MediaType.APPLICATION_JSON_VALUE })
	public BaseResultsResponse profile(@PathVariable("serviceName") String serviceName, @RequestParam("level") int level,
									   @RequestParam("wkt") String wkt,
									   @RequestParam(value = "tolerance", required = false, defaultValue = "0.01") double tolerance,
									   @RequestParam(value = "surface", required = false, defaultValue = "false") boolean surface) {
		LicenseCheck.checkModule(IME_MODULE.TERRAIN);
		// An empty wkt leaves line null, and that null is what the service receives.
		LineString line = null;
		WKTReader reader = new WKTReader();
		if (StringUtils.isNotEmpty(wkt)) {
			try {
				// The cast accepts only a LINESTRING. Any other geometry type, such as a POLYGON,
				// throws ClassCastException instead of the parse message.
				line = (LineString) reader.read(wkt);
			} catch (ParseException e) {
				throw new RuntimeException("输入范围错误");
			}
		}
		// tolerance defaults to 0.01 when omitted and is passed through as given.
		List<DemInfo> results = threeService.profile(serviceName, level, line, tolerance, surface);
		BaseResultsResponse res = new BaseResultsResponse();
		res.setResults(results);
		res.setTotalCount(results.size());
		return res;
	}

	@ResponseBody
	@RequestMapping(value = "/statistic", method = { RequestMethod.GET, RequestMethod.POST })
	public BaseResultResponse statistic(@PathVariable String serviceName, @RequestParam int level, @RequestParam(required = false) String bbox, @RequestParam(required = false) String wkt) {
		LicenseCheck.checkModule(IME_MODULE.TERRAIN);

		DemStatistic result;
		// A bbox takes precedence over a wkt, and the wkt is still passed along with the envelope.
		// The bbox is read as xmin,ymin,xmax,ymax; for example, "100,20,110,30" covers x 100 to
		// 110 and y 20 to 30.
		if (StrUtil.isNotBlank(bbox)) {
			String[] arr = bbox.split(",");
			double xmin = Double.parseDouble(arr[0]);
			double ymin = Double.parseDouble(arr[1]);
			double xmax = Double.parseDouble(arr[2]);
			double ymax = Double.parseDouble(arr[3]);
			// The JTS Envelope constructor takes x1, x2, y1, y2, hence the reordering from bbox
			// order.
			Envelope envelope = new Envelope(xmin, xmax, ymin, ymax);
			result = threeService.statistic(serviceName, level, envelope, wkt);
		} else {
			// Without a bbox, a wkt is required; otherwise Assert.state throws
			// IllegalStateException with this message.
			Assert.state(StrUtil.isNotBlank(wkt), "bbox 和 wkt 参数不能同时为空!");
			result = threeService.statistic(serviceName, level, null, wkt);
		}
		return new BaseResultResponse(result);
	}

	@ApiOperation("坡度坡向分析")
	@GetMapping(value = "/analyst", produces = { MediaType.IMAGE_PNG_VALUE })
	public byte[] analyst(@PathVariable("serviceName") String serviceName, @RequestParam("level") int level,
			@RequestParam(value = "width", required = false, defaultValue = "1024") int width,
			@RequestParam(value = "height", required = false, defaultValue = "0") int height,
			@RequestParam("wkt") String wkt,
			@RequestParam(value = "mode", required = false, defaultValue = "all") String mode) throws IOException {
		LicenseCheck.checkModule(IME_MODULE.TERRAIN);
		// An empty wkt leaves polygon null, and the service is called with null.
		Polygon polygon = null;
		WKTReader reader = new WKTReader();
		if (StringUtils.isNotEmpty(wkt)) {
			try {
				// Only a POLYGON passes this cast; other geometry types throw ClassCastException.
				polygon = (Polygon) reader.read(wkt);
			} catch (ParseException e) {
				throw new RuntimeException("输入范围错误");
			}
		}
		// When omitted, width is 1024, height is 0 and mode is "all". They are passed unchanged,
		// and their meaning is left to the service.
		byte[] result = threeService.analyst(serviceName, level, width, height, polygon, mode);
		// A null result becomes a 404 rather than an empty PNG body.
		if (result == null) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "坡度坡向分析无结果");
		}
		return result;
	}

	@ApiOperation("方量分析")
	@GetMapping(value = "/earthwork", produces = { MediaType.APPLICATION_JSON_VALUE })
	public BaseResultResponse earthwork(@PathVariable("serviceName") String serviceName, @RequestParam("level") int level,
			@RequestParam(value = "width", required = false, defaultValue = "1024") int width,
			@RequestParam(value = "height", required = false, defaultValue = "0") int height,
			@RequestParam(value = "elevation", required = false, defaultValue = "0") double elevation,
			@RequestParam("wkt") String wkt) {

		LicenseCheck.checkModule(IME_MODULE.TERRAIN);
		Polygon polygon;
		try {
			WKTReader reader = new WKTReader();
			// Here wkt is parsed with no emptiness check, so when the service is called the
			// polygon is never null.
			polygon = (Polygon) reader.read(wkt);
		} catch (ParseException e) {
			throw new RuntimeException("输入范围错误");
		}

		// elevation defaults to 0 when omitted and is forwarded with the width, height and
		// polygon.
		EarthWork result = threeService.earthwork(serviceName, level, width, height, elevation, polygon);
		return new BaseResultResponse(result);
	}
}
