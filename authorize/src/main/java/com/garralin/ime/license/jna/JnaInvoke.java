package com.garralin.ime.license.jna;

import com.sun.jna.Native;

/**
 * 授权守护进程接口库 DaemonFuncs 的 JNA 直接映射
 */
public class JnaInvoke {

	static {
		// 按库名查找：系统库路径、jna.library.path，或 classpath 下 JNA 资源目录（如 linux-x86-64、linux-aarch64）中的 libDaemonFuncs.so
		Native.register("DaemonFuncs");
	}

	public static native boolean DaemonFuncs_Login();

	public static native boolean DaemonFuncs_Check();

	/**
	 * @param module 模块序号，见 IME_MODULE
	 */
	public static native boolean DaemonFuncs_CheckModule(int module);

	/**
	 * 最近一次调用的提示信息
	 */
	public static native String DaemonFuncs_GetLastMessage();
}
