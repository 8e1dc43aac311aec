/*
 * Manages tile services, each backed by a single dataset or by an aggregate of several, and serves
 * their tiles and terrain analyses. Every tile read goes through getThreeTile, which sends a
 * row_col_level key to the aggregate reader or to the single-dataset factory, depending on the
 * service's polymeric flag. Terrain tiles are decoded the same way in each analysis. A 16-byte
 * header holds a float base at offset 4 and a double scale at offset 8, and a compressed,
 * row-major grid of 16-bit samples follows it. Each height is sample times scale plus base. start
 * persists the service status: 1 on success, 9 with the error text on failure, and 0 after stop.
 */
package com.garralin.ime.three.service.impl;

import cn.hutool.core.img.ImgUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.system.SystemUtil;

import com.garralin.atlas.ImageSlice.Slope_Aspect;
import com.garralin.ime.core.config.EnvHelper;
import com.garralin.ime.core.constants.TileType;
import com.garralin.ime.core.dao.ServiceTilePolyRepository;
import com.garralin.ime.core.entity.DataSource;
import com.garralin.ime.core.entity.ServiceTile;
import com.garralin.ime.core.entity.ServiceTilePoly;
import com.garralin.ime.core.exception.ServiceNotExistException;
import com.garralin.ime.core.service.IDataSourceService;
import com.garralin.ime.core.service.IServiceMetaService;
import com.garralin.ime.three.dao.DataSourceThreeFactory;
import com.garralin.ime.three.dao.DataSourceThreePoly;
import com.garralin.ime.three.domain.BoundsRowCol;
import com.garralin.ime.three.domain.DemInfo;
import com.garralin.ime.three.domain.DemStatistic;
import com.garralin.ime.three.domain.EarthWork;
import com.garralin.ime.three.domain.LatLng;
import com.garralin.ime.three.domain.TerrainResolutions;
import com.garralin.ime.three.domain.Tile;
import com.garralin.ime.three.domain.TileConfig;
import com.garralin.ime.three.domain.TileConfig2;
import com.garralin.ime.three.domain.TileInfo;
import com.garralin.ime.three.service.IThreeService;
import com.garralin.ime.three.util.BitConverter;
import com.garralin.ime.three.util.CompressUtil;
import com.garralin.ime.three.util.SphericalUtil;
import com.google.common.hash.Hashing;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.imageio.ImageIO;
import javax.transaction.Transactional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring bean whose only state is its injected collaborators and a static logger, so calls on one
 * instance share no per-request data.
 */
@Service
public class ThreeServiceImpl  implements IThreeService {
	static Logger logger = LoggerFactory.getLogger(ThreeServiceImpl.class);

	@Resource
	IServiceMetaService metaService;
	/**
	 * Opens connections and reads datasets, tiles and configs for services that are not polymeric.
	 */
	@Resource
	DataSourceThreeFactory threeFactory;
	/**
	 * Counterpart of threeFactory for polymeric services; it takes the service's ServiceTilePoly
	 * member list rather than a single data source.
	 */
	@Resource
	DataSourceThreePoly tilePoly;
	@Resource
	IDataSourceService dataSourceService;
	/**
	 * Used only by delete, to remove the member rows of a polymeric service by service id.
	 */
	@Resource
	ServiceTilePolyRepository polyDao;
	/**
	 * Supplies the garralin.gdal.home setting, under which analyst looks for the gdal_grid
	 * executable.
	 */
	@Resource
	EnvHelper envHelper;

	/**
	 * Publishes a service over one dataset: it validates the source and dataset, builds a
	 * ServiceTile with status 0, and hands it to start, which saves it.
	 */
	@Override
	public ServiceTile publish(String serviceName, String alias, String tileType,
                               String datasource, String datasetName, String description) {

		DataSource source = dataSourceService.findById(datasource);
		// Spring's Assert.notNull throws IllegalArgumentException here, so an unknown data source
		// id fails before any entity is built.
		Assert.notNull(source, "瓦片数据源不存在 :" + datasource);
		threeFactory.checkDatasetValid(source, datasetName);
		
		TileInfo tileInfo = threeFactory.getDataset(source, datasetName);
		// The dataset's own tile type must equal the requested one exactly; a null tileType fails
		// the equals test and is rejected the same way as a missing dataset.
		Assert.state(tileInfo!=null && tileInfo.getTileType().equals(tileType), "瓦片数据集不存在或类型不匹配,数据集名称 : "+datasetName+" 数据集类型: "+tileType);

		ServiceTile service = new ServiceTile();
		service.setName(serviceName);
		service.setAlias(alias);
		service.setCreateTime(new Date());
		service.setDataSource(source);
		service.setDatasetName(datasetName);
		service.setTileType(tileType);
		service.setPolymeric(false);
		service.setPolyType("");
		service.setStatus(0);
		service.setDescription(description);
		// No saveService call is made here. start saves the entity in both its success branch and
		// its failure branch, so the returned service already carries status 1 or 9.
		start(service);// 尝试启动,出错不影响发布
		logger.info("发布Tile服务成功：{}", serviceName);
		return service;
	}
	
	/**
	 * Publishes an aggregate service from comma-separated, position-aligned lists of source ids
	 * and dataset names. Any failure is logged and rethrown wrapped in a RuntimeException.
	 */
	@Override
	public ServiceTile publish(String serviceName, String alias, String tileType,
                               String datasource, String datasetName, boolean isPoly, String polyType, String description) {
		try{
			// The two lists pair by index, so "s1,s2" with "d1,d2" yields the members (s1,d1) and
			// (s2,d2); a count mismatch fails the next assert.
			String[] sourceIds = StringUtils.split(datasource, ',');
			String[] datasetNames = StringUtils.split(datasetName, ',');
			Assert.state(sourceIds.length == datasetNames.length ,"聚合瓦片数据源错误"+datasource);

			ServiceTile service = new ServiceTile();
			service.setName(serviceName);
			service.setAlias(alias);
			service.setCreateTime(new Date());
			service.setTileType(tileType);
			service.setPolymeric(true);
			service.setPolyType(polyType);
			service.setStatus(0);
			service.setDescription(description);
			List<ServiceTilePoly> polys = new ArrayList<>();

			// Every member is checked the same way as a single-dataset publish, so one bad pair
			// aborts the whole publish before anything is saved.
			for(int i = 0;i < sourceIds.length;i++){
				DataSource source = dataSourceService.findById(sourceIds[i]);
				if(source == null)
					throw new RuntimeException( "瓦片数据源不存在"+sourceIds[i] );
				threeFactory.checkDatasetValid(source, datasetNames[i]);
				TileInfo tileInfo = threeFactory.getDataset(source, datasetNames[i]);
				if(tileInfo == null || !tileInfo.getTileType().equals(tileType))
					throw new RuntimeException( "瓦片数据集不存在或类型不匹配"+datasetNames[i]);
				ServiceTilePoly poly = new ServiceTilePoly();
				poly.setDataSource(source);
				poly.setDatasetName(datasetNames[i]);
				poly.setServiceTile(service);
				polys.add(poly);
			}

			// The service and its members must be saved before start, because start reloads the
			// member list by service name through getTilePolyList.
			metaService.saveTilePoly(service,polys);
			start(service);// 尝试启动,出错不影响发布
			logger.info("发布Tile服务成功：{}", serviceName);
			return service;
		}
		catch (Exception e){
			logger.error("发布Tile服务失败："+serviceName, e);
			throw new RuntimeException( "发布瓦片服务失败",e );
		}
	}
	
	/** 瓦片服务更新
	 */
	@Override
	@Transactional
	public ServiceTile update(String serviceName, String alias, String tileType,
                              String datasource, String datasetName, String description) {
		// The old service is stopped and deleted first, and its alias and dataset name are read
		// afterwards to fill in blank arguments; the whole method runs in one transaction.
		ServiceTile old = metaService.getTileService(serviceName);
		delete(old);

		if(StringUtils.isBlank(alias))
			alias = old.getAlias();
		if(StringUtils.isBlank(datasetName))
			datasetName = old.getDatasetName();

		// Any failure below is wrapped in a RuntimeException, so under @Transactional the earlier
		// delete can be rolled back with it.
		try{
			DataSource source;
			// A blank datasource id keeps the old service's data source instead of looking one up.
			if(StringUtils.isBlank(datasource))
				source =old.getDataSource();
			else{
				source = dataSourceService.findById(datasource);
				if(source == null)
					throw new RuntimeException("瓦片数据源不存在"+datasource);
			}

			threeFactory.checkDatasetValid(source, datasetName);
			TileInfo tileInfo = threeFactory.getDataset(source, datasetName);
			if(tileInfo == null || !tileInfo.getTileType().equals(tileType))
				throw new RuntimeException( "瓦片数据集不存在或类型不匹配,数据集名称 : "+datasetName+" 数据集类型: "+tileType);

			ServiceTile service = new ServiceTile();
			service.setName(serviceName);
			service.setAlias(alias);
			service.setCreateTime(new Date());
			service.setDataSource(source);
			service.setDatasetName(datasetName);
			service.setTileType(tileType);
			service.setPolymeric(false);
			service.setPolyType("");
			service.setStatus(0);
			service.setDescription(description);
			// start already saves the entity; the saveService that follows writes it once more
			// with whatever status start set.
			start(service);// 尝试启动,出错不影响发布
			metaService.saveService(service);
			logger.info("更新Tile服务成功：{}", serviceName);
			return service;
		}
		catch (Exception e){
			logger.error("更新Tile服务失败："+serviceName, e);
			throw new RuntimeException( "更新瓦片服务失败",e );
		}
	}

	/** 聚合瓦片服务更新
	 */
	@Override
	@Transactional
	public ServiceTile update(String serviceName, String alias, String tileType,
							  String datasource, String datasetName,boolean isPoly, String polyType, String description) {
		// Replaces an aggregate service. Only a blank alias falls back to the old value; the
		// member list is rebuilt from the new arguments.
		ServiceTile old = metaService.getTileService(serviceName);
		delete(old);

		if(StringUtils.isBlank(alias))
			alias = old.getAlias();

		try{
			ServiceTile service = new ServiceTile();
			service.setName(serviceName);
			service.setAlias(alias);
			service.setCreateTime(new Date());
			service.setTileType(tileType);
			service.setPolymeric(true);
			service.setPolyType(polyType);
			service.setStatus(0);
			service.setDescription(description);

			//为空则不设置聚合数据源
			if(StringUtils.isNotBlank(datasource) && StringUtils.isNotBlank(datasource)) {
				// Reached only when datasource is not blank; the lists are split and validated
				// pair by pair exactly as in the aggregate publish.
				String[] sourceIds = StringUtils.split(datasource, ',');
				String[] datasetNames = StringUtils.split(datasetName, ',');
				if(sourceIds.length != datasetNames.length)
					throw new RuntimeException("聚合瓦片数据源错误"+datasource);

				List<ServiceTilePoly> polys = new ArrayList<>();

				for(int i = 0;i < sourceIds.length;i++){
					DataSource source = dataSourceService.findById(sourceIds[i]);
					if(source == null)
						throw new RuntimeException( "瓦片数据源不存在"+sourceIds[i] );
					threeFactory.checkDatasetValid(source, datasetNames[i]);
					TileInfo tileInfo = threeFactory.getDataset(source, datasetNames[i]);
					if(tileInfo == null || !tileInfo.getTileType().equals(tileType))
						throw new RuntimeException( "瓦片数据集不存在或类型不匹配"+datasetNames[i]);
					ServiceTilePoly poly = new ServiceTilePoly();
					poly.setDataSource(source);
					poly.setDatasetName(datasetNames[i]);
					poly.setServiceTile(service);
					polys.add(poly);
				}
				metaService.saveTilePoly(service,polys);
			}
			else {
				// With a blank datasource the service is saved with an empty member list, so it
				// exists but has no datasets behind it.
				List<ServiceTilePoly> polys = new ArrayList<>();
				metaService.saveTilePoly(service,polys);
			}
			start(service);// 尝试启动,出错不影响发布

			logger.info("更新Tile服务成功：{}", serviceName);
			return service;
		}
		catch (Exception e){
			logger.error("更新Tile服务失败："+serviceName, e);
			throw new RuntimeException( "更新瓦片服务失败",e );
		}
	}
	
	/**
	 * Opens connections for the service and records the outcome without rethrowing, so callers
	 * such as publish still return a service after a failed start.
	 */
	@Override
	public void start(ServiceTile service) {
		try {
			// Aggregate services open a pool per saved member, so their ServiceTilePoly rows must
			// already be persisted.
			if(service.isPolymeric()){
				List<ServiceTilePoly> polyList = this.metaService.getTilePolyList(service.getName());
				tilePoly.startConnectionPool(polyList);
			}else{
				Assert.notNull(service.getDataSource(), "无数据源信息");
				threeFactory.startConnectionPool(service.getDataSource());
			}

			service.setStatus(1);
			metaService.saveService(service);
			logger.info("启动服务 {} 成功", service.getName());
		} catch (Exception e) {
			// Status 9 marks a failed start, and the exception message replaces the description so
			// the reason is kept with the service.
			service.setStatus(9);
			service.setDescription(e.getMessage());
			metaService.saveService(service);
			logger.error("启动服务 {} 失败 : {}", service.getName(), e.getMessage());			
		}
	}

	/**
	 * Sets status 0 and clears the description left by any failed start; connection pools are not
	 * touched here.
	 */
	@Override
	public void stop(ServiceTile service) {
		service.setStatus(0);
		service.setDescription("");
		metaService.saveService(service);
	}

	/**
	 * Stops the service and then removes both the service row, by name, and its aggregate member
	 * rows, by id, in one transaction.
	 */
	@Override
	@Transactional
	public void delete(ServiceTile service) {
		stop(service);
		
		metaService.delete(service.getName());
		polyDao.deleteByServiceID(service.getId());
	}

	/**
	 * Aggregate services merge their members' dataset info according to polyType; single ones
	 * return their dataset's info directly.
	 */
	@Override
	public TileInfo getMeta(String serviceName) {
		ServiceTile s = metaService.getTileService(serviceName);
		Assert.notNull(s, "服务不存在 : " + serviceName);
		
		if (s.isPolymeric()){
			List<ServiceTilePoly> polys = this.metaService.getTilePolyList(s.getName());
			return tilePoly.getDataset(polys, s.getPolyType());
		}
		else 
			return threeFactory.getDataset(s.getDataSource(),s.getDatasetName());
	}
	
	/**
	 * Looks up the service by name and fetches the tile with a caller-built key, throwing
	 * ServiceNotExistException when no service has that name.
	 */
	@Override
	public Tile getTile(String serviceName, String tileType,String key) {
		ServiceTile s = metaService.getTileService(serviceName);
		if (s == null){
			String information = MessageFormat.format("指定服务[{0}]不存在.", serviceName);
			logger.error(information);
			throw new ServiceNotExistException(information);
		}
		return getThreeTile(key, s);
	}
	
	@Override
	public Tile getTile(String serviceName, String tileType, int row, int col, int level) {
		ServiceTile s = metaService.getTileService(serviceName);
		if (s == null){
			String information = MessageFormat.format("指定服务[{0}]不存在.", serviceName);
			logger.error(information);
			throw new ServiceNotExistException(information);
		}
		// Builds the same key form used throughout the class; row 3, column 7, level 5 gives
		// "3_7_5".
		String key = row + "_" + col + "_" + level;
		return getThreeTile(key, s);
	}

	/**
	 * Writes the configuration JSON to the service's data source and dataset; the service is
	 * looked up through getTile3dService rather than getTileService.
	 */
	@Override
	public void saveConfig(String serviceName, String configJson) {
		ServiceTile s = metaService.getTile3dService(serviceName);
		if (s == null){
			String information = MessageFormat.format("指定服务[{0}]不存在.", serviceName);
			logger.error(information);
			throw new ServiceNotExistException(information);
		}
		threeFactory.saveConfig(s.getDataSource(),s.getDatasetName(),configJson);
	}

	/**
	 * Single routing point for every tile read: aggregate 3D Tiles services use get3dTile, other
	 * aggregates use getTile on the member list, and single services read from their own dataset.
	 */
	private Tile getThreeTile(String key, ServiceTile s) {
		if (s.isPolymeric()){
			if(TileType.Tiles3.name.equals(s.getTileType())){
				List<ServiceTilePoly> polyList = this.metaService.getTilePolyList(s.getName());
				return tilePoly.get3dTile(polyList,key);
			}
			else{
				List<ServiceTilePoly> polyList = this.metaService.getTilePolyList(s.getName());
				return tilePoly.getTile(polyList,key);
			}
		}
		else
			return threeFactory.getTile(s.getDataSource(),s.getDatasetName(),key);
	}

	/**
	 * Computes the maximum, minimum and mean elevation of the terrain cells lying in an envelope,
	 * or, when the envelope is null, inside a WKT geometry, at the given level.
	 */
	@Override
	public DemStatistic statistic(String serviceName, int level, Envelope envelope, String wkt) {
		ServiceTile s = metaService.getTileTerrainService(serviceName);
		if (s == null){
			String information = MessageFormat.format("指定服务[{0}]不存在.", serviceName);
			logger.error(information);
			throw new ServiceNotExistException(information);
		}

		//TODO 需要并发执行
		long startTime = System.currentTimeMillis();	
		// These start values are returned unchanged when no cell falls inside the area, and the
		// mean is then left unset.
		double sumElevation = 0,maxElevation = -100000,minElevation = 100000;
		long  sumCount = 0;
		Geometry geometry =null;
		// A non-null envelope wins and the WKT is ignored; otherwise the WKT is parsed, and its
		// bounding box picks the tiles while the geometry itself filters cells.
		if(envelope == null) {
			WKTReader wktReader = new WKTReader();
			try {
				geometry = wktReader.read(wkt);
			} catch (ParseException e) {
				throw new RuntimeException("wkt解析错误 : " + e.getMessage());
			}
			envelope =geometry.getEnvelopeInternal();
		}
		GeometryFactory geometryFactory =new GeometryFactory();
		//按像素去算 不按tin去算
		//根据level和envelope 循环读取所有tile
		BoundsRowCol rowcol = TerrainResolutions.getBoundsRowCol(envelope, level);
		Double resolution = TerrainResolutions.getResolution(level);
		for(long row = rowcol.getStartRow(); row <= rowcol.getEndRow(); row++) {
			for(long col = rowcol.getStartCol(); col <= rowcol.getEndCol(); col++) {
				String key = row+"_"+col+"_"+level;
				Tile tile = getThreeTile(key, s);
				if(tile != null&&tile.getData()!=null) {
					byte[] array = tile.getData();			
					byte[] zipData = ArrayUtils.subarray(array, 16, array.length); //跳过16字节  block.size(4)+base(4)+scale(8)
	
					// The base is read from bytes 4–7 and the scale from bytes 8–15; the
					// compressed height grid starts at byte 16.
					float baseValue = BitConverter.toFloat(array, 4);
					double scale = BitConverter.toDouble(array, 8);
					byte[] heightArray = CompressUtil.decompressByteArray(zipData); //解压缩得到字节数组

					//循环每个格网，并判断格子经纬度是否在指定envelope中
					for(long i = 0; i <= TerrainResolutions.TILE_SIZE-1; i++) {
						// Sample 0 sits on a tile's west (or north) edge and sample TILE_SIZE-1 on
						// its east (or south) edge, so the fraction j/(TILE_SIZE-1) spans the full
						// tile width and neighbouring tiles share their edge coordinates.
						for(long j = 0; j <= TerrainResolutions.TILE_SIZE-1; j++) {
							//TODO 考虑格子 经纬度计算，可以优化 先排除不在envelope的列 行 然后再判断点是否在geometry或envelope中
							double lon =(TerrainResolutions.ORIGIN_X + TerrainResolutions.TILE_SIZE * resolution * (col+ (double)j/( TerrainResolutions.TILE_SIZE -1) ));
							double lat = (TerrainResolutions.ORIGIN_Y - TerrainResolutions.TILE_SIZE * resolution * (row + (double)i/(TerrainResolutions.TILE_SIZE-1)));
							//判断是否在polygon内
							if(geometry !=null ) {
								// Each cell is tested as a point for strict containment, so cells
								// lying exactly on the geometry's boundary are excluded.
								Coordinate coordinate =new Coordinate(lon, lat);
								Point point = geometryFactory.createPoint(coordinate);
								if(!geometry.contains(point) ) 
									continue;
							}
							else {
								// Without a geometry the envelope test is inclusive on all four
								// sides.
								if(lon < envelope.getMinX() || lon > envelope.getMaxX()||lat< envelope.getMinY()|| lat>envelope.getMaxY())
									continue;
							}
																				
							// Two bytes per sample, in row-major order: row 2, column 5 in a tile
							// of size N starts at byte (2N+5)*2.
							int index = (int) ((i*TerrainResolutions.TILE_SIZE + j)*2);
							double realHeight = BitConverter.toShort(heightArray, index)* scale + baseValue;

							sumElevation += realHeight;
							sumCount++;							
							maxElevation = Math.max(maxElevation, realHeight);
							minElevation = Math.min(minElevation, realHeight);						
						}
					}
				}
			}
		}
		long endTime = System.currentTimeMillis();
		logger.info("查询["+sumCount+"]条数据,耗时：" + (endTime -startTime) + "ms");
		DemStatistic result = new DemStatistic();
		result.setMaxElevation(maxElevation);
		result.setMinElevation(minElevation);
		// Guarding the division keeps an empty selection from producing NaN; the mean simply stays
		// unset.
		if(sumCount>0) {
			result.setMeanElevation(sumElevation/sumCount);
		}
		return result;
	}

	/**
	 * Builds a slope, aspect or combined raster for the polygon's bounding box through gdal_grid,
	 * renders it as an image, flips it vertically, and clips it to the polygon. The result is PNG
	 * bytes.
	 */
	@Override
	public byte[] analyst(String serviceName,int level, int width, int height,Polygon polygon,String mode ) throws IOException {
		ServiceTile s = metaService.getTileTerrainService(serviceName);
		if (s == null){
			String information = MessageFormat.format("指定服务[{0}]不存在.", serviceName);
			logger.error(information);
			throw new ServiceNotExistException(information);
		}
		Envelope bbox =polygon.getEnvelopeInternal();

		// A zero height is derived from the bounding box's proportions: a box 2 units wide and 1
		// unit tall with width 512 gives height 256.
		if(height==0){
			height=(int)Math.round((bbox.getMaxY()-bbox.getMinY())/(bbox.getMaxX()-bbox.getMinX())*width) ;
		}

		String tempPath =System.getProperty("java.io.tmpdir");
		if (!tempPath.endsWith(File.separator)) {
			tempPath += File.separator;
		}

		String wkt = polygon.toText().trim();
		// The cache file name is the level plus a SHA-256 of the service name and the polygon WKT. A
		// repeated request to the same service for the same polygon and level reuses the rasters
		// already in the temp directory.
		String name = level + "_" + Hashing.sha256().hashString(serviceName + wkt, StandardCharsets.UTF_8).toString();
		// This base name is shared by the slope and aspect CSV, VRT and TIF files, so they can be
		// found again by the cache check below.
		String slopeName = "slope_"+name;
		String slopeCsv = tempPath+slopeName+".csv";
		String slopeVrt = tempPath+slopeName+ ".vrt";
		String slopeTif = tempPath+slopeName+ ".tif";

		String aspectName = "aspect_"+name;
		String aspectCsv = tempPath+aspectName+".csv";
		String aspectVrt = tempPath+aspectName+ ".vrt";
		String aspectTif = tempPath+aspectName+ ".tif";

		//获取gdal工具配置路径
		File gdaltool;
		if (SystemUtil.getOsInfo().isWindows()) {
			gdaltool =new File(this.envHelper.get("garralin.gdal.home"),"gdal_grid.exe");
		}else {
			gdaltool =new File(this.envHelper.get("garralin.gdal.home"),"gdal_grid");
		}
		// The gdal_grid binary is looked up under garralin.gdal.home, with a .exe suffix on Windows.
		// Its absence fails the request before any file is written.
		if(!(gdaltool.exists() && gdaltool.isFile())){
			logger.error("gdal工具未配置： " + gdaltool);
			throw new RuntimeException("系统配置错误，坡度坡向分析失败");
		}

		// The cache check needs only the TIF files that the mode will draw; an unknown mode leaves
		// fileExist false.
		boolean fileExist =false;
		long startTime = System.currentTimeMillis();
		if(mode.equals("all")){
			fileExist = new File(slopeTif).exists()&& new File(aspectTif).exists();
		}else if(mode.equals("slope")){
			fileExist =new File(slopeTif).exists();
		}else if(mode.equals("aspect")){
			fileExist =new File(aspectTif).exists();
		}

		if(!fileExist){
			// Both CSV writers are opened in every mode, so the writer that the mode does not use
			// produces an empty file.
			PrintWriter slopeWriter =new PrintWriter(new FileWriter(slopeCsv));
			PrintWriter aspectWriter =new PrintWriter(new FileWriter(aspectCsv));

			double resolution = TerrainResolutions.getResolution(level);
			// realrc is used as global cell indices, in whole cells from the grid origin, while
			// rowcol gives the tile rows and columns to read; xxmin through yymax are realrc's
			// corner coordinates.
			BoundsRowCol realrc = TerrainResolutions.getRealBoundsRowCol(bbox, level);
			//按像素算
			BoundsRowCol rowcol = TerrainResolutions.getBoundsRowCol(bbox, level);
			double xxmin =(TerrainResolutions.ORIGIN_X + realrc.getStartCol()*resolution);
			double xxmax =(TerrainResolutions.ORIGIN_X + realrc.getEndCol()*resolution);
			double yymin =(TerrainResolutions.ORIGIN_Y - realrc.getEndRow()*resolution);
			double yymax =(TerrainResolutions.ORIGIN_Y - realrc.getStartRow()*resolution);
			for(long row = rowcol.getStartRow(); row <= rowcol.getEndRow(); row++) {
				for(long col = rowcol.getStartCol(); col <= rowcol.getEndCol(); col++) {
					String key = row+"_"+col+"_"+level;
					Tile tile = getThreeTile(key, s);
					if(tile != null&&tile.getData()!=null) {
						byte[] array = tile.getData();
						byte[] zipData = ArrayUtils.subarray(array, 16, array.length); //跳过16字节  block.size(4)+base(4)+scale(8)

						float baseValue = BitConverter.toFloat(array, 4);
						double scale = BitConverter.toDouble(array, 8);

						byte[] heightArray = CompressUtil.decompressByteArray(zipData); //解压缩得到字节数组

						long startRowOfThis;
						long endRowOfThis;
						long startColOfThis;
						long endColOfThis;

						// Subtracting the tile's first cell turns global indices into local ones.
						// With a tile size of 64, real start row 130 in tile row 2 gives local row
						// 2; real end row 300 gives 172, which is capped to 64.
						startRowOfThis = realrc.getStartRow()-row* TerrainResolutions.TILE_SIZE;
						endRowOfThis = realrc.getEndRow()-row* TerrainResolutions.TILE_SIZE;
						startColOfThis = realrc.getStartCol()-col* TerrainResolutions.TILE_SIZE;
						endColOfThis = realrc.getEndCol()-col* TerrainResolutions.TILE_SIZE;

						//TODO 边界
						startRowOfThis = startRowOfThis < 0 ? 0 : startRowOfThis;
						// The end bounds become exclusive: a local end inside the tile gets +1 so
						// the last cell is included, and an end past the tile is capped at
						// TILE_SIZE.
						endRowOfThis = endRowOfThis >= TerrainResolutions.TILE_SIZE ? TerrainResolutions.TILE_SIZE : endRowOfThis + 1;
						startColOfThis = startColOfThis < 0 ? 0 : startColOfThis;
						endColOfThis = endColOfThis >= TerrainResolutions.TILE_SIZE ? TerrainResolutions.TILE_SIZE : endColOfThis + 1;

						for (long i = startRowOfThis; i < endRowOfThis; i++) {
							for (long j = startColOfThis; j < endColOfThis; j++) {
								// Global cell indices place each point at the cell's corner
								// coordinate, ORIGIN_X + pixelCol*resolution by ORIGIN_Y −
								// pixelRow*resolution.
								long pixelCol =col*TerrainResolutions.TILE_SIZE +j;
								long pixelRow=row*TerrainResolutions.TILE_SIZE+i;

								//每个点分别计算坡度 坡向 经度 纬度,用于写入到csv

								double[] sa = caculateSlopeAndAspect(i, j, heightArray, scale, baseValue, resolution);

								// Each CSV line is "x,y,value"; the VRT below maps these columns
								// to field_1, field_2 and field_3.
								if (mode.equals("all")) {
									slopeWriter.println(String.format("%f,%f,%f", TerrainResolutions.ORIGIN_X + pixelCol * resolution, TerrainResolutions.ORIGIN_Y - pixelRow * resolution, sa[0]));
									aspectWriter.println(String.format("%f,%f,%f", TerrainResolutions.ORIGIN_X + pixelCol * resolution, TerrainResolutions.ORIGIN_Y - pixelRow * resolution, sa[1]));
								} else if (mode.equals("slope")) {
									slopeWriter.println(String.format("%f,%f,%f", TerrainResolutions.ORIGIN_X + pixelCol * resolution, TerrainResolutions.ORIGIN_Y - pixelRow * resolution, sa[0]));
								} else if (mode.equals("aspect")) {
									aspectWriter.println(String.format("%f,%f,%f", TerrainResolutions.ORIGIN_X + pixelCol * resolution, TerrainResolutions.ORIGIN_Y - pixelRow * resolution, sa[1]));
								}
							}
						}
					}
				}
			}

			// The writers must be closed before the file lengths are checked and before gdal_grid
			// reads the files through the VRT.
			IoUtil.close(slopeWriter);
			// If both CSVs are empty, as with an unknown mode or no tiles in the area, the request
			// fails with a no-elevation-data error.
			IoUtil.close(aspectWriter);
			//判断数据空的时候
			if(new File(aspectCsv).length()==0L && new File(slopeCsv).length()==0L){
				throw new RuntimeException("当前区域无高程数据，坡度坡向分析失败");
			}

			//写出csv数据完成

			//生成vrt文件
			String vrt = "<OGRVRTDataSource>" + "<OGRVRTLayer name=\"%s\">" + "<SrcDataSource>%s</SrcDataSource>"
					+ "<GeometryType>wkbPoint</GeometryType>" + "<LayerSRS>WGS84</LayerSRS>"
					+ "<GeometryField encoding=\"PointFromColumns\" x=\"field_1\" y=\"field_2\" z=\"field_3\"/>"
					+ "</OGRVRTLayer></OGRVRTDataSource>";

			//生成gdal_grid命令
			String command = "%s -a nearest:radius1=%f:radius2=%f:nodata=-9999 -zfield field_3 -l %s   -txe %f %f -tye %f %f -outsize %d %d -clipsrc \"%s\" %s %s ";
			// The VRT exposes the CSV as a point layer named after the file's base name, which
			// matches the -l argument. gdal_grid then fills an xsize-by-ysize grid over the realrc
			// extent with nearest-neighbour values, and -9999 where no point is near.
			String command2 = "%s -a nearest:radius1=%f:radius2=%f:nodata=-9999 -zfield field_3 -l %s   -txe %f %f -tye %f %f -outsize %d %d  %s %s ";
			// The output size is one pixel per cell: columns 100 through 149 give xsize 50.
			long xsize = realrc.getEndCol() - realrc.getStartCol() + 1;
			long ysize = realrc.getEndRow() - realrc.getStartRow() + 1;
			String slopeCommand ;
			String aspectCommand ;

			slopeCommand = String.format(command2, gdaltool, resolution, resolution, slopeName, xxmin, xxmax, yymin, yymax, xsize, ysize, slopeVrt, slopeTif);
			aspectCommand = String.format(command2, gdaltool, resolution, resolution, aspectName, xxmin, xxmax, yymin, yymax, xsize, ysize, aspectVrt, aspectTif);
			logger.info("slopeCommand :" + slopeCommand);
			logger.info("aspectCommand :" + aspectCommand);

			long time1 = System.currentTimeMillis();
			logger.info("耗时1：" + (time1-startTime) + "ms");

			//生成vrt文件并执行gdal_grid
			try {
				// The exit codes start at 0, so a layer the mode skips never triggers the failure
				// checks below.
				int resultSlope = 0;
				int resultAspect = 0;
				Process slopeProcess = null;
				Process aspectProcess = null;
				// Each branch writes the VRT pointing at its CSV before starting gdal_grid,
				// because gdal_grid opens that VRT as its input.
				if (mode.equals("all")) {
					FileOutputStream s_out = new FileOutputStream(slopeVrt);
					IoUtil.write(s_out, Charset.defaultCharset(), true, String.format(vrt, slopeName, slopeCsv));
					slopeProcess = Runtime.getRuntime().exec(slopeCommand);
					// Only a positive exit code is treated as failure, and its stderr becomes the
					// exception message.
					resultSlope = waitGrid(slopeProcess, slopeTif);

					FileOutputStream a_out = new FileOutputStream(aspectVrt);
					IoUtil.write(a_out, Charset.defaultCharset(), true, String.format(vrt, aspectName, aspectCsv));
					aspectProcess = Runtime.getRuntime().exec(aspectCommand);
					resultAspect = waitGrid(aspectProcess, aspectTif);
				} else if (mode.equals("slope")) {
					FileOutputStream s_out = new FileOutputStream(slopeVrt);
					IoUtil.write(s_out, Charset.defaultCharset(), true, String.format(vrt, slopeName, slopeCsv));
					slopeProcess = Runtime.getRuntime().exec(slopeCommand);
					resultSlope = waitGrid(slopeProcess, slopeTif);
				} else if (mode.equals("aspect")) {
					FileOutputStream a_out = new FileOutputStream(aspectVrt);
					IoUtil.write(a_out, Charset.defaultCharset(), true, String.format(vrt, aspectName, aspectCsv));
					aspectProcess = Runtime.getRuntime().exec(aspectCommand);
					resultAspect = waitGrid(aspectProcess, aspectTif);
				}

				// These RuntimeExceptions are not caught by the catch below, which handles only
				// InterruptedException and IOException, so gdal_grid's stderr text reaches the
				// caller.
				if (resultSlope > 0) {
					throw new RuntimeException(this.getError(slopeProcess.getErrorStream()));
				}
				if (resultAspect > 0) {
					throw new RuntimeException(this.getError(aspectProcess.getErrorStream()));
				}
			} catch (InterruptedException | IOException e) {
				logger.error("生成坡度坡向报错：", e);
				throw new RuntimeException("坡度坡向分析失败");
			}
			long time2 = System.currentTimeMillis();
			logger.info("耗时2：" + (time2-time1) + "ms");
		}

		// Any mode other than slope or aspect draws the combined image; an unknown mode has
		// already failed at the empty-CSV check.
		byte[] data;
		if(mode.equals("slope")){
			data = drawSlopeImage(width, height, slopeTif);
		}else if(mode.equals("aspect")){
			data = drawAspectImage(width, height, aspectTif);
		}else {
			data = drawAspectSlopeImage(width, height, aspectTif, slopeTif);
		}

		Assert.notNull(data, "坡度坡向分析失败");
		// The drawn bytes are decoded back into an image so that they can be flipped and clipped
		// in memory.
		BufferedImage bufferedImage =ImgUtil.read(new ByteArrayInputStream(data));

        return cut(width,height, polygon, flipUpDown(bufferedImage));
    }

	/**
	 * gdal_grid is given at most 60 seconds; past that it is killed, its partial raster removed,
	 * and the request fails.
	 */
	private int waitGrid(Process process, String tif) throws InterruptedException, IOException {
		// Returns the process exit code. On timeout it waits for the forced kill to finish before
		// deleting the TIF, so the file is no longer being written when it is removed.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
			new File(tif).delete();
			throw new IOException("gdal_grid超过60秒未结束");
		}
		return process.exitValue();
	}

	/**
	 * Returns a vertical mirror of the image as a new ARGB image of the same size.
	 */
	public BufferedImage flipUpDown(Image image) {
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		BufferedImage targetImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = targetImg.createGraphics();
		// The source rectangle runs from y = height to y = 0, which draws rows in reverse order.
		g2d.drawImage(image, 0, 0, width, height, 0, height, width, 0, null);
		g2d.dispose();
		return targetImg;
	}

    /**
     * Maps the polygon into pixel space over its own bounding box and draws the image through that
     * shape at half opacity onto a transparent canvas. The result is encoded as PNG.
     */
    private byte[] cut(int width,int height, Polygon polygon,Image image) throws IOException {
        Envelope lope = polygon.getEnvelopeInternal();

        double xmin = lope.getMinX();
        double xmax = lope.getMaxX();
        double ymin = lope.getMinY();
        double ymax = lope.getMaxY();

        java.awt.Polygon imagePolygon = new java.awt.Polygon();
        for (Coordinate xy : polygon.getCoordinates()) {
            // Pixel y grows downward, so ymax maps to row 0. With a box from 0 to 10 and a height
            // of 100, y = 7.5 maps to row 25.
            int xx = (int) Math.round((xy.x - xmin) / (xmax - xmin) * width);
            int yy = (int) Math.round((ymax - xy.y) / (ymax - ymin) * height);
            imagePolygon.addPoint(xx, yy);
        }

        Rectangle bounds = imagePolygon.getBounds();
        // The polygon is shifted so that its bounds start at the origin, and the image is drawn
        // with the same offset below so that both stay aligned.
        imagePolygon.translate(-bounds.x, -bounds.y);

        BufferedImage combined = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = combined.createGraphics();
        // SRC_OVER at 0.5 onto a fully transparent canvas leaves every pixel inside the clip at
        // half its source alpha; pixels outside remain transparent.
        AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
        g.setComposite(ac);
        g.setClip(imagePolygon);

        g.drawImage(image, -bounds.x, -bounds.y, null);
        g.dispose();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(combined, "png", baos);

        return baos.toByteArray();
    }

	/**
	 * Reads the process's error stream to its end as UTF-8 and joins the lines with newlines,
	 * trimming the trailing one.
	 */
	private String getError(InputStream errorStream) throws IOException {
		BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
		StringBuilder errorInfo =new StringBuilder();
		String line;
		while ((line = errorReader.readLine()) != null) {
			errorInfo.append(line).append("\n");
		}
		return errorInfo.toString().trim();
	}

	/**
	 * Estimates cut and fill volumes against a reference elevation inside a polygon. It averages
	 * the height differences over the cells and multiplies that average by the polygon's area.
	 */
	@Override
	public EarthWork earthwork(String serviceName, int level, int width, int height,double elevation, Polygon polygon) {
		ServiceTile s = metaService.getTileTerrainService(serviceName);
		if (s == null){
			String information = MessageFormat.format("指定服务[{0}]不存在.", serviceName);
			logger.error(information);
			throw new ServiceNotExistException(information);
		}

		// The requested level is capped at the dataset's last level, so a level finer than the
		// data falls back to the deepest one available.
		TileInfo info =getMeta(serviceName);
		//如果分析层级大于服务分析层级 取服务分析层级
		if(level >info.getEndLevel())
			level =info.getEndLevel();

		long startTime = System.currentTimeMillis();

		//TODO 与立体量算结果对比
		Envelope bbox =polygon.getEnvelopeInternal();
		double resolution = TerrainResolutions.getResolution(level);
		BoundsRowCol realrc = TerrainResolutions.getRealBoundsRowCol(bbox, level);

		//按像素算
		BoundsRowCol rowcol = TerrainResolutions.getBoundsRowCol(bbox, level);
		GeometryFactory	gf=new GeometryFactory();
		// Heights are accumulated as sums of differences from the reference elevation; counts are
		// kept so the sums can later be turned into averages.
		double  totalFillHeight = 0;
		double  totalDigHeight = 0;
		double minHeight = Double.MAX_VALUE;
		double maxHeight = -Double.MAX_VALUE;

		int totalFillCount = 0;
		int totalDigCount = 0;
		int totalCount = 0;
		for(long row = rowcol.getStartRow(); row <= rowcol.getEndRow(); row++) {
			for(long col = rowcol.getStartCol(); col <= rowcol.getEndCol(); col++) {
				String key = row+"_"+col+"_"+level;
				Tile tile = getThreeTile(key, s);
				if(tile != null&&tile.getData()!=null) {
					byte[] array = tile.getData();			
					byte[] zipData = ArrayUtils.subarray(array, 16, array.length); //跳过16字节  block.size(4)+base(4)+scale(8)

					float baseValue = BitConverter.toFloat(array, 4);
					double scale = BitConverter.toDouble(array, 8);

					byte[] heightArray = CompressUtil.decompressByteArray(zipData); //解压缩得到字节数组
					long startRowOfThis;
					long endRowOfThis ;
					long startColOfThis ;
					long endColOfThis ;
					// The same global-to-local clipping as in analyst: local bounds are clamped to
					// the tile, with an exclusive end.
					startRowOfThis = realrc.getStartRow()-row* TerrainResolutions.TILE_SIZE ;
					endRowOfThis = realrc.getEndRow()-row* TerrainResolutions.TILE_SIZE;
					startColOfThis = realrc.getStartCol()-col* TerrainResolutions.TILE_SIZE ;
					endColOfThis = realrc.getEndCol()-col* TerrainResolutions.TILE_SIZE;

					//TODO 边界
					startRowOfThis = startRowOfThis< 0? 0:startRowOfThis;
					endRowOfThis = endRowOfThis>=TerrainResolutions.TILE_SIZE? TerrainResolutions.TILE_SIZE:endRowOfThis+1;
					startColOfThis = startColOfThis<0 ? 0:startColOfThis;
					endColOfThis = endColOfThis>= TerrainResolutions.TILE_SIZE ? TerrainResolutions.TILE_SIZE:endColOfThis+1;

					
					// This envelope covers exactly the clipped cells of this tile. When the
					// polygon contains all of it, the per-cell intersection tests are skipped.
					double xxmin =(TerrainResolutions.ORIGIN_X + (col* TerrainResolutions.TILE_SIZE+startColOfThis)*resolution);
					double xxmax =(TerrainResolutions.ORIGIN_X + (col* TerrainResolutions.TILE_SIZE+endColOfThis)*resolution);
					double yymin =(TerrainResolutions.ORIGIN_Y - (row* TerrainResolutions.TILE_SIZE+endRowOfThis)*resolution);
					double yymax =(TerrainResolutions.ORIGIN_Y - (row* TerrainResolutions.TILE_SIZE+startRowOfThis)*resolution);
					Envelope envelope = new Envelope(xxmin, xxmax,yymin, yymax);
					boolean allin = polygon.contains(gf.toGeometry(envelope));
					for(long i = startRowOfThis; i < endRowOfThis; i++) {
						for(long j = startColOfThis; j <endColOfThis ; j++) {
							
							// Minimum and maximum cover every clipped cell in the bounding box,
							// including cells outside the polygon.
							int index = (int) ((i*TerrainResolutions.TILE_SIZE + j)*2);
							double realHeight = BitConverter.toShort(heightArray, index)* scale + baseValue;
							minHeight = Math.min(realHeight, minHeight);
							maxHeight = Math.max(realHeight, maxHeight);
							// A cell exactly at the reference elevation counts as fill and adds
							// zero height.
							if(allin) {
								if(realHeight> elevation) {
									totalDigHeight += (realHeight-elevation);
									totalDigCount ++;
								}else {
									totalFillHeight += (elevation - realHeight) ;
									totalFillCount ++;
								}
								totalCount ++;
							}else {						
								//判断是否在polygon内 
								long pixelCol =col*TerrainResolutions.TILE_SIZE +j;
								long pixelRow=row*TerrainResolutions.TILE_SIZE+i;
								double cellXmin = TerrainResolutions.ORIGIN_X + pixelCol* resolution;
								double cellYmax = TerrainResolutions.ORIGIN_Y - pixelRow* resolution;
								double cellXmax =TerrainResolutions.ORIGIN_X + (pixelCol+1)* resolution;
								double cellYmin =TerrainResolutions.ORIGIN_Y - (pixelRow+1)* resolution;
								// A partially covered cell counts when its square touches the
								// polygon at all, not only when its centre lies inside.
								if(polygon.intersects(gf.toGeometry(new Envelope(cellXmin,cellXmax,cellYmin,cellYmax)))) {
									if(realHeight> elevation) {
										totalDigHeight += (realHeight-elevation);
										totalDigCount ++;
									}else {
										totalFillHeight += (elevation - realHeight) ;
										totalFillCount ++;
									}
									totalCount ++;
								}
							}
						}
					}
				}
			}
		}
		logger.info("耗时："+(System.currentTimeMillis() - startTime)+ "ms");
		// An area with no cells would make the averages below divide by zero, so it is rejected
		// here.
		Assert.state(totalCount>0, "当前范围无数据");
		List<LatLng> points = new ArrayList<>();
		for(Coordinate cood:polygon.getCoordinates())
			points.add(new LatLng(cood.x, cood.y));
		// The polygon's vertices are passed as LatLng(x, y) to SphericalUtil.computeArea.
		double area = SphericalUtil.computeArea(points);
		EarthWork result = new  EarthWork();

		// Both volumes divide by totalCount, the number of all counted cells. With an area of
		// 10000, four cells, and dig differences summing to 6, the dig volume is 10000*6/4 =
		// 15000.
		result.setDigVolume(area * totalDigHeight/totalCount);
		result.setFillVolume(area * totalFillHeight/totalCount);
		result.setMinHeight(minHeight);
		result.setMaxHeight(maxHeight);
        return result;
	}

	/**
	 * Renders the aspect TIF through Slope_Aspect at the requested size with fixed parameters 48,
	 * 48 and 0.5 and alpha off.
	 */
	private byte[] drawAspectImage(int width, int height,String aspectTif) {
    	Slope_Aspect slope_aspect =new Slope_Aspect();
		int Horizontal = 48;
		int Vertical = 48;
		double scaling = 0.5;
		boolean alpha =false;
        return slope_aspect.drawAspectImage(width,height,aspectTif,Horizontal, Vertical ,scaling,alpha);
    }

	 private byte[] drawSlopeImage(int width, int height,String slopeTif) {
    	 Slope_Aspect slope_aspect =new Slope_Aspect();
		 //图例定义 //0-2 2-6 6-15 15-25 25-90
		 String style ="{\"mode\":\"classify\",\"ColorRamp\":[\"0000FF\", \"00FFFF\", \"00FF00\", \"FFFF00\", \"FF0000\"],\"Values\":[0,2,6,15,25,90]}";
        // The style pairs the five ramp colours with the five intervals between the six break
        // values.
        return slope_aspect.drawSlopeImage(width,height,slopeTif,style);
    }

	/**
	 * Renders the aspect and slope TIFs into one image, using the same class breaks as the slope
	 * image and the same fixed parameters as the aspect image.
	 */
	private byte[] drawAspectSlopeImage(int width, int height,String aspectTif,String slopeTif) {
		Slope_Aspect slope_aspect =new Slope_Aspect();
		//图例定义 //0-2 2-6 6-15 15-25 25-90
		String style ="{\"mode\":\"classify\",\"ColorRamp\":[\"0000FF\", \"00FFFF\", \"00FF00\", \"FFFF00\", \"FF0000\"],\"Values\":[0,2,6,15,25,90]}";
		int Horizontal = 48;
		int Vertical = 48;
		double scaling = 0.5;
		return slope_aspect.drawAspect_slope_Image(width,height,aspectTif,slopeTif,style,Horizontal, Vertical ,scaling);
	}

	/**
	 * Builds a unique temp-directory path named dtile_ plus a random UUID, with an .xml suffix.
	 */
	private static String getTempCompositeRaster() {
		String tempPath =System.getProperty("java.io.tmpdir");
		if (!tempPath.endsWith(File.separator)) {
			tempPath += File.separator;
		}
		tempPath += "dtile_" + UUID.randomUUID() + ".xml";
		return tempPath;
	}

	/**
	 * Returns one DemInfo per input point, in input order. A negative level means each point is
	 * queried at the deepest level of the dataset it falls in.
	 */
	@Override
	public List<DemInfo> getHeight(String serviceName, int level,List<double[]> xys,boolean surface) {
		ServiceTile s = metaService.getTileTerrainService(serviceName);
		if (s == null){
			String information = MessageFormat.format("指定服务[{0}]不存在.", serviceName);
			logger.error(information);
			throw new ServiceNotExistException(information);
		}
		TileInfo tileInfo = new TileInfo();
		List<TileInfo> infoList = new ArrayList<>();
		// Dataset info is loaded once before the loop and only when needed: one dataset for a
		// single service, and every member's dataset for an aggregate one.
		if(level<0){
			if(!s.isPolymeric()) {
				tileInfo = threeFactory.getDataset(s.getDataSource(), s.getDatasetName());
			}
			else{
				List<ServiceTilePoly> polys = this.metaService.getTilePolyList(s.getName());
				infoList = polys.stream().map(e -> threeFactory.getDataset(e.getDataSource(), e.getDatasetName())).collect(Collectors.toList());
			}
		}

		List<DemInfo> results =new ArrayList<>(xys.size());
		int step = 1000;

		// Points are walked in slices of 1000: 2500 points give slices [0,1000), [1000,2000) and
		// [2000,2500), and the loop stops at 3000.
		for(int i=0;step*i < xys.size();i++){
			int start = step*i;
			int end = start + step;
			List<double[]> subList;
			if (end  <= xys.size())
				subList = xys.subList(start,end);
			else
				subList = xys.subList(start,xys.size());

			if (subList.isEmpty())
				break;

			for (double[] xy : subList) {
				// 未指定层级时按点所在数据集的最大层级查询
				int pointLevel = level;
				if(pointLevel<0){
					if(!s.isPolymeric()) {
						pointLevel =tileInfo.getEndLevel();
					}
					else{
						// A point belongs to every member whose extent contains it, edges
						// included; outside all of them it gets a DemInfo with only x and y.
						List<TileInfo> realInfo = infoList.stream().filter(tileInfo1 -> in(xy[0], xy[1],tileInfo1)).collect(Collectors.toList());
						if(realInfo.isEmpty()){
							DemInfo demInfo = new DemInfo();
							demInfo.setX(xy[0]);
							demInfo.setY(xy[1]);
							results.add(demInfo);
							continue;
						}
						// Where members overlap, the deepest last level among them is used.
						pointLevel = realInfo.stream().map(TileInfo::getEndLevel).max(Comparator.naturalOrder()).get();
					}
				}
				List<DemInfo> list = getDemInfo(pointLevel, surface, s, xy);
				results.addAll(list);
			}
		}
		return results;
	}

	/**
	 * Wraps the elevation lookup for one point in a single-element list and stamps the point's
	 * coordinates on it.
	 */
	private List<DemInfo> getDemInfo(int level, boolean surface, ServiceTile s, double[] xy) {
		List<DemInfo> list =new ArrayList<>();
		DemInfo demInfo = calculateElevation(s, xy[0], xy[1], level, surface);
		demInfo.setX(xy[0]);
		demInfo.setY(xy[1]);
		list.add(demInfo);
		return list;
	}

	/**
	 * Samples elevations along a polyline at steps of tolerance in coordinate units, then adds the
	 * final vertex.
	 */
	@Override
	public List<DemInfo> profile(String serviceName,int level, LineString polyline,double tolerance,boolean surface) {
		ServiceTile s = metaService.getTileTerrainService(serviceName);
		if (s == null){
			String information = MessageFormat.format("指定服务[{0}]不存在.", serviceName);
			logger.error(information);
			throw new ServiceNotExistException(information);
		}
		List<DemInfo> results = new ArrayList<>();

		Coordinate[] coords = polyline.getCoordinates();

		// Each segment samples from its start up to, but not including, its end. The next segment
		// starts at that shared vertex, so no vertex appears twice.
		for(int i = 0;i < coords.length-1;i++){
			Coordinate start = coords[i];
			Coordinate next = coords[i+1];
			// Distance is planar in coordinate units, not a distance on the ground.
			double distance = Math.hypot(next.y - start.y, next.x - start.x);

			//根据polyline的经纬度，按给定步长计算对应的经纬度
			for(double dd = 0; dd < distance; dd+=tolerance) {
				// A segment of length 1.0 with tolerance 0.3 yields t = 0, 0.3, 0.6 and 0.9; a
				// zero-length segment yields no samples.
				double t = dd/distance;
				double xx = (1-t)*start.x + t*next.x;
				double yy = (1-t)*start.y + t*next.y;

				DemInfo info = calculateElevation(s, xx, yy, level,surface);
				info.setX(xx);
				info.setY(yy);
				results.add(info);
			}
		}
		//最后一个点
		Coordinate end = coords[coords.length -1];
		// The last vertex is never reached by the segment loop, so it is sampled here.
		DemInfo info2 = calculateElevation(s, end.x, end.y, level,surface);
		info2.setX(end.x);
		info2.setY(end.y);
		results.add(info2);

		return results;
	}

	/**
	 * Inclusive bounds test against the dataset's extent, so points on an edge count as inside.
	 */
	private boolean in(double longitude, double latitude, TileInfo tileInfo) {
		return longitude <= tileInfo.getXmax() && longitude >= tileInfo.getXmin() && latitude >= tileInfo.getYmin() && latitude <= tileInfo.getYmax();
	}


	/**
	 * Finds the tile containing the point and interpolates its elevation; when surface is set, it
	 * adds slope and aspect for the point's cell. A missing tile returns a DemInfo with no values
	 * set.
	 */
	private DemInfo calculateElevation(ServiceTile s, double longitude, double latitude, int level,boolean surface) {
		double resolution = TerrainResolutions.getResolution(level);
		// Tile indices come from floor-dividing the offset from the grid origin by the tile span,
		// TILE_SIZE*resolution; latitude counts downward from the origin.
		long row = Math.round(Math.floor((TerrainResolutions.ORIGIN_Y - latitude) / TerrainResolutions.TILE_SIZE / resolution));
		long col = Math.round(Math.floor((longitude - TerrainResolutions.ORIGIN_X) / TerrainResolutions.TILE_SIZE / resolution));
		String key = row + "_" + col + "_" + level;
		Tile tile = getThreeTile(key, s);
		//公式 瓦片像素的实际点为 （左上角+已有的像素行数和列数（当前坐标除以像素大小））
        DemInfo info =new DemInfo();

		if(tile != null&&tile.getData()!=null) {
            byte[] array = tile.getData();
            byte[] zipData = ArrayUtils.subarray(array, 16, array.length);

            float baseValue = BitConverter.toFloat(array, 4);
            double scale = BitConverter.toDouble(array, 8);

			byte[] heightArray = CompressUtil.decompressByteArray(zipData);
            HeightData heightData =new HeightData(heightArray,baseValue,scale);
            // getZ recomputes the tile position from level alone and interpolates between the four
            // surrounding samples.
            info.setElevation(getZ( heightData,longitude,latitude,level));

			if(surface) {
				double xmin = (resolution * TerrainResolutions.TILE_SIZE) * col + TerrainResolutions.ORIGIN_X;
				double ymax = TerrainResolutions.ORIGIN_Y - (resolution * TerrainResolutions.TILE_SIZE) * row;
				// These are the nearest cell's row and column inside this tile, measured from the
				// tile's north-west corner.
				long rindex = Math.round(Math.floor((ymax - latitude) / resolution));
				long cindex = Math.round(Math.floor((longitude - xmin) / resolution));

				// Slope and aspect use the cell's 3×3 neighbourhood, clamped to the tile.
				double[] sa = caculateSlopeAndAspect(rindex, cindex, heightArray, scale, baseValue,resolution);
				info.setSlope(sa[0]);
				info.setAspect(sa[1]);
			}
        }
        return info;
	}

	/**
	 * Same tile lookup as calculateElevation but returns only the interpolated elevation, or null
	 * when the tile or its data is missing.
	 */
	private Double getHeight(ServiceTile s, double longitude, double latitude, int level) {
		double resolution = TerrainResolutions.getResolution(level);
		long row = Math.round(Math.floor((TerrainResolutions.ORIGIN_Y - latitude) / TerrainResolutions.TILE_SIZE / resolution));
		long col = Math.round(Math.floor((longitude - TerrainResolutions.ORIGIN_X) / TerrainResolutions.TILE_SIZE / resolution));
		String key = row + "_" + col + "_" + level;
		Tile tile = getThreeTile(key, s);
		//公式 瓦片像素的实际点为 （左上角+已有的像素行数和列数（当前坐标除以像素大小））

		if(tile != null&&tile.getData()!=null) {
			byte[] array = tile.getData();
			byte[] zipData = ArrayUtils.subarray(array, 16, array.length);

			float baseValue = BitConverter.toFloat(array, 4);
			double scale = BitConverter.toDouble(array, 8);

			byte[] heightArray = CompressUtil.decompressByteArray(zipData);
			HeightData heightData =new HeightData(heightArray,baseValue,scale);
			return getZ( heightData,longitude,latitude,level);
		}
		return null;
	}
	
	/**
	 * Bilinearly interpolates the elevation at a point from the four grid samples around it in the
	 * point's tile at the given level.
	 */
	public double getZ(HeightData heightData,double longitude, double latitude, int level) {
		// resolutionY equals resolutionX, because 180/2^(level−1) = 360/2^level, so row and column
		// are both floor-divided by the same tile span.
		double resolutionX = 360.0 / TerrainResolutions.TILE_SIZE / Math.pow(2,level);
		double resolutionY = 180.0 / TerrainResolutions.TILE_SIZE / Math.pow(2,level-1);
		long row = Math.round(Math.floor((TerrainResolutions.ORIGIN_Y - latitude) / TerrainResolutions.TILE_SIZE / resolutionY));
		long col = Math.round(Math.floor((longitude - TerrainResolutions.ORIGIN_X) / TerrainResolutions.TILE_SIZE / resolutionX));

		// This is the tile width in degrees, used for both axes. ORIGIN_X and ORIGIN_Y place the
		// grid origin at longitude -180, latitude 90.
		double tileSize = 360d / Math.pow(2,level);
		// These give the point's fractional position inside the tile. At level 1 the tile span is
		// 180°, and longitude 45, latitude 45 lands in column 1, row 0, with both ratios 0.25.
		float xRatio = (float)((longitude - col*tileSize - TerrainResolutions.ORIGIN_X ) / tileSize);
		float yRatio = (float)((TerrainResolutions.ORIGIN_Y - latitude - row*tileSize) / tileSize);

		// Samples span the tile edge to edge, so the ratio is scaled by TILE_SIZE−1. The right and
		// bottom neighbours are clamped so that a point on the far edge reuses the last sample.
		int x0 = Math.max(0, (int)Math.floor(xRatio * (TerrainResolutions.TILE_SIZE - 1)));
		int x1 = Math.min(x0 + 1, TerrainResolutions.TILE_SIZE - 1);
		int y0 = Math.max(0, (int)Math.floor(yRatio * (TerrainResolutions.TILE_SIZE - 1)));
		int y1 = Math.min(y0 + 1, TerrainResolutions.TILE_SIZE - 1);

		//利用分辨率计算出tile的经纬度范围 当根据经纬度选定tile，方法根据经纬度，就可以计算出这个点在这个tile的哪个值上面

		double leftTopElevation = getElevation(heightData, x0, y0);
		double rightTopElevation = getElevation(heightData, x1, y0);
		double leftBottomElevation = getElevation(heightData, x0, y1);
		double rightBottomElevation = getElevation(heightData, x1, y1);
		
		//根据xRatio 和 yRatio 计算目标点在四个像素点之间的偏移量
		double dx = xRatio * (TerrainResolutions.TILE_SIZE -1)-x0;
		double dy = yRatio * (TerrainResolutions.TILE_SIZE -1)-y0;
		
		// Interpolation runs along x on the top and bottom rows, then along y between those two
		// results.
		double xElevation0 = ((rightTopElevation - leftTopElevation)*dx+leftTopElevation);
		double xElevation1 = ((rightBottomElevation - leftBottomElevation)*dx+leftBottomElevation);

		// Corners 100, 104 (top) and 108, 112 (bottom) with dx = 0.25 and dy = 0.5 give 101 and
		// 109, and then 105.
		return (xElevation1 - xElevation0)*dy+xElevation0;
	}

	/**
	 * Decodes one sample. Index (row*TILE_SIZE+col)*2 is its byte offset in the decompressed grid,
	 * and the short is scaled and offset to a height.
	 */
	private double getElevation(HeightData heightData, int col, int row) {
		int index = (row * TerrainResolutions.TILE_SIZE + col) * 2;
		short height = BitConverter.toShort(heightData.heightArray, index);
		return height * heightData.scale + heightData.baseValue;
	}


	/**
	 * Holds a decompressed height grid together with the base and scale needed to turn its shorts
	 * into heights.
	 */
	static class HeightData{
		byte[] heightArray;
		float baseValue;
		Double scale;

		public HeightData(byte[] heightArray, float baseValue, Double scale) {
			this.heightArray = heightArray;
			this.baseValue = baseValue;
			this.scale = scale;
		}
	}

	/**
	 * Computes slope in degrees and aspect from a cell's 3×3 neighbourhood. The west-minus-east
	 * and south-minus-north differences weight the middle row or column by 2 and leave the centre
	 * cell out.
	 */
	private double[] caculateSlopeAndAspect(long rindex, long cindex, byte[] heightArray, double scale, double baseValue,double resolution) {
		//周边9个点
		long  rindex1  = rindex - 1;
		long  rindex3  = rindex + 1;
		long cindex1 = cindex - 1;
		long cindex3 = cindex + 1;

		// At a tile edge a missing neighbour is replaced by the edge cell itself, so on row 0 the
		// north row equals the centre row.
		rindex1 = rindex1 < 0 ? 0 : rindex1;
		rindex3 = rindex3 > TerrainResolutions.TILE_SIZE-1 ? TerrainResolutions.TILE_SIZE-1 : rindex3;
		cindex1 = cindex1 < 0 ? 0 : cindex1;
		cindex3 = cindex3 > TerrainResolutions.TILE_SIZE-1 ? TerrainResolutions.TILE_SIZE-1 : cindex3;

		long index00 = (rindex1 * TerrainResolutions.TILE_SIZE + cindex1) * 2;
		double h00 = BitConverter.toShort(heightArray, (int) index00) * scale + baseValue;
		long index01 = (rindex1 * TerrainResolutions.TILE_SIZE + cindex) * 2;
		double h01 = BitConverter.toShort(heightArray, (int) index01) * scale + baseValue;
		long index02 = (rindex1 * TerrainResolutions.TILE_SIZE + cindex3) * 2;
		double h02 = BitConverter.toShort(heightArray, (int) index02) * scale + baseValue;
		long index10 = (rindex * TerrainResolutions.TILE_SIZE + cindex1) * 2;
		double h10 = BitConverter.toShort(heightArray, (int) index10) * scale + baseValue;
		long index12 = (rindex * TerrainResolutions.TILE_SIZE + cindex3) * 2;
		double h12 = BitConverter.toShort(heightArray, (int) index12) * scale + baseValue;
		long index20 = (rindex3 * TerrainResolutions.TILE_SIZE + cindex1) * 2;
		double h20 = BitConverter.toShort(heightArray, (int) index20) * scale + baseValue;
		long index21 = (rindex3 * TerrainResolutions.TILE_SIZE + cindex) * 2;
		double h21 = BitConverter.toShort(heightArray, (int) index21) * scale + baseValue;
		long index22 = (rindex3 * TerrainResolutions.TILE_SIZE + cindex3) * 2;
		double h22 = BitConverter.toShort(heightArray, (int) index22) * scale + baseValue;

		// With a west column of 110 and an east column of 100, the numerator is 4*110 − 4*100 =
		// 40, divided by 8*resolution*111319.49079.
		double slope_we = (h00 + h10 + h10 + h20 - (h02 + h12 + h12 + h22)) / (8 * resolution * (111319.49079));
		double slope_sn = (h20 + h21 + h21 + h22 - (h00 + h01 + h01 + h02)) / (8 * resolution * (111319.49079));

		//计算坡度
		double slope = Math.atan(Math.sqrt(slope_sn * slope_sn + slope_we * slope_we)) * 180 / Math.PI;
		//计算坡向
		double aspect;
		//平坦区域无坡向
		if (slope_sn == 0.0 && slope_we == 0.0) {
			// -9999 marks a perfectly flat neighbourhood, where neither gradient gives a
			// direction.
			aspect = -9999;
		} else {
			// atan2 gives −180 to 180 degrees; a surface falling only toward the east (positive
			// we, zero sn) gets 0.
			aspect = Math.atan2(slope_sn, slope_we) * 180 / Math.PI;
		}

		return new double[]{slope,aspect};
	}

	
	/**
	 * Describes the service's sources: a single entry for an ordinary service, or one entry per
	 * saved member for an aggregate one, along with the polymeric flag and polyType.
	 */
	@Override
	public TileConfig getServiceConfig(ServiceTile service) {
		TileConfig config = new TileConfig();
		config.setPolymeric(service.isPolymeric());
		config.setPolyType(service.getPolyType());
		List <TileConfig2>  sources;
		if(!service.isPolymeric()){
			TileConfig2 s = new TileConfig2();
			s.setDataset(service.getDatasetName());
			s.setSource(service.getDataSource());
			sources = new ArrayList<>();
			sources.add(s);
			config.setSources(sources);
		}else {
			List<ServiceTilePoly> polyList = this.metaService.getTilePolyList(service.getName());
			sources = new ArrayList<>();
			for (ServiceTilePoly serviceTilePoly : polyList) {
				TileConfig2 s = new TileConfig2();
				s.setDataset(serviceTilePoly.getDatasetName());
				s.setSource(serviceTilePoly.getDataSource());
				sources.add(s);
			}
			config.setSources(sources);
		}
		return config;
	}

	public static void main(String[] argu) throws Exception {
		System.setProperty("jna.library.path","D:\\geowayFoundation\\Output\\bin\\x64\\releasebin");
		
		System.currentTimeMillis();
	}
}
