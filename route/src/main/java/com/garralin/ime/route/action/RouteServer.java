/*
 * Exposes two GET endpoints under /rest/route that turn comma- and semicolon-separated coordinate
 * strings into a RouteParam and hand it to the injected IRouteService. Both run the ROUTE license
 * check first, then parse origin, destination, optional waypoints and optional barrier text the
 * same way. Each wraps the returned list and its size in a BaseResultsResponse. They differ only
 * in the service method called: routePlan for /plan and routePlan3 for /plan2.
 */
package com.garralin.ime.route.action;

import com.garralin.ime.core.domain.BaseResultsResponse;
import com.garralin.ime.license.authorize.IME_MODULE;
import com.garralin.ime.license.authorize.LicenseCheck;
import com.garralin.ime.route.domain.RouteParam;
import com.garralin.ime.route.domain.RouteResult;
import com.garralin.ime.route.service.IRouteService;

import io.swagger.annotations.Api;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 道网查找接口
 */
@Api(value = "路径规划服务", tags = "路径规划服务")
@RestController
@RequestMapping("/rest/route")
public class RouteServer {

	/**
	 * Spring injects this and both endpoints share it, so the controller holds no routing state of
	 * its own.
	 */
	@Autowired
	IRouteService service;

	/**
	 * @param origin        起点坐标 x,y
	 * @param destination   终点坐标 x,y
	 * @param mode          算路方式
	 * @param waypoints     途经点坐标 格式：x,y;x,y
	 * @param barriers      障碍面（wkt格式）
	 * @return 路径规划结果
	 */
	@GetMapping(value = "/plan", produces = "application/json")
	public BaseResultsResponse search(@RequestParam("origin") String origin,
			@RequestParam("destination") String destination,
			@RequestParam(value = "mode", required = false ,defaultValue = "0") int mode,
			@RequestParam(value = "waypoints", required = false) String waypoints,
			@RequestParam(value = "barriers", required = false) String barriers) {
		// The ROUTE module check comes first, ahead of all parameter parsing and planning.
		LicenseCheck.checkModule(IME_MODULE.ROUTE);
		RouteParam param = new RouteParam();
		param.setMode(mode  );
		// StringUtils.split merges adjacent commas and extra parts are ignored, so "1,,2" gives
		// x=1, y=2 and "1,2,3" uses 1 and 2. A lone number throws ArrayIndexOutOfBoundsException
		// and non-numeric text throws NumberFormatException, both before the service is reached.
		String[] originXY = StringUtils.split(origin, ',');
		param.setStartX(Double.parseDouble(originXY[0]));
		param.setStartY(Double.parseDouble(originXY[1]));
		String[] destinationXY = StringUtils.split(destination, ',');
		param.setEndX(Double.parseDouble(destinationXY[0]));
		param.setEndY(Double.parseDouble(destinationXY[1]));
		
		//处理途经点
		if (StringUtils.isNotBlank(waypoints)) {
			// Waypoints keep their input order: "1,2;3,4" adds {1,2} then {3,4}, and each item
			// follows the same x,y parsing rules as the origin.
			String[] points = StringUtils.split(waypoints, ';');
			for (String point : points) {

				String[] xy = StringUtils.split(point, ',');
				double[] wayPoint = new double[2];
				wayPoint[0] = Double.parseDouble(xy[0]);
				wayPoint[1] = Double.parseDouble(xy[1]);
				param.addWayPoints(wayPoint);
			}
		}
		//障碍面也是用wkt格式
		if (StringUtils.isNotBlank(barriers)) {
			// The barrier text is passed on unparsed; a blank value leaves the barrier unset.
			param.setBarrier(barriers);
		}
		List<RouteResult> result = service.routePlan(param );
		BaseResultsResponse response = new BaseResultsResponse();
		response.setResults(result);
		// totalCount is taken from the same list, so it always equals the number of results
		// returned.
		response.setTotalCount(result.size());
		
		return response;

	}
	
	
	/**
	 *  基于sqlite路网数据的道路查询
	 * @param origin        起点坐标 x,y
	 * @param destination   终点坐标 x,y
	 * @param mode          算路方式
	 * @param waypoints     途经点坐标 格式：x,y;x,y
	 * @param barriers      障碍面（wkt格式）
	 * @return 路径规划结果
	 */
	@GetMapping(value = "/plan2", produces = "application/json")
	public BaseResultsResponse search3(@RequestParam("origin") String origin,
			@RequestParam("destination") String destination,
			@RequestParam(value = "mode", required = false ,defaultValue = "0") int mode,
			@RequestParam(value = "waypoints", required = false) String waypoints,
			@RequestParam(value = "barriers", required = false) String barriers) {
		
		// Same license check and parameter parsing as /plan; only the service call below differs.
		LicenseCheck.checkModule(IME_MODULE.ROUTE);
		RouteParam param = new RouteParam();
		param.setMode(mode  );
		String[] originXY = StringUtils.split(origin, ',');
		param.setStartX(Double.parseDouble(originXY[0]));
		param.setStartY(Double.parseDouble(originXY[1]));
		String[] destinationXY = StringUtils.split(destination, ',');
		param.setEndX(Double.parseDouble(destinationXY[0]));
		param.setEndY(Double.parseDouble(destinationXY[1]));
		
		//处理途经点
		if (StringUtils.isNotBlank(waypoints)) {
			String[] points = StringUtils.split(waypoints, ';');
			for (String point : points) {

				String[] xy = StringUtils.split(point, ',');
				double[] wayPoint = new double[2];
				wayPoint[0] = Double.parseDouble(xy[0]);
				wayPoint[1] = Double.parseDouble(xy[1]);
				param.addWayPoints(wayPoint);
			}
		}
		//障碍面也是用wkt格式
		if (StringUtils.isNotBlank(barriers)) {
			param.setBarrier(barriers);
		}
		
		// Goes to routePlan3, which RouteServiceImpl sends to the SQLite road-network backend
		// instead of the native library.
		List<RouteResult> result = service.routePlan3(param);
		BaseResultsResponse response = new BaseResultsResponse();
		response.setResults(result);
		response.setTotalCount(result.size());
		
		return response;

	}

}
