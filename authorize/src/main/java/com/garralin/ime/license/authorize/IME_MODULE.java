package com.garralin.ime.license.authorize;

/**
 * 授权模块序号，传给 LicenseCheck.checkModule
 */
public class IME_MODULE {

	/** 路径规划 */
	public static final int ROUTE = 1;

	/** 瓦片（街景服务也按此检测） */
	public static final int TILE = 2;

	/** 地形 */
	public static final int TERRAIN = 3;

	/** 三维模型 */
	public static final int THREEDMODEL = 4;
}
