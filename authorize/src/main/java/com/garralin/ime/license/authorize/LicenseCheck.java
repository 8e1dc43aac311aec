/*
 * Gates features on a license held by a native daemon reached through JnaInvoke, caching each
 * success in a shared static map. Every module check first requires the main license to pass. One
 * module variant throws on failure; the other returns false.
 */
package com.garralin.ime.license.authorize;

import com.garralin.ime.license.jna.JnaInvoke;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LicenseCheck {

	/**
	 * Keys are "MAIN" or "MODULE" plus the number, so module 3 is cached as "MODULE3"; only
	 * successes are stored, so each cached value is true.
	 */
	private static final ConcurrentMap<String, Boolean> licenses = new ConcurrentHashMap<>();

	/**
	 * Logs in, then checks; either failure throws with the daemon's last message and caches
	 * nothing.
	 */
	public static boolean isValid() {
		if (licenses.containsKey("MAIN"))
			return licenses.get("MAIN");

		boolean login = JnaInvoke.DaemonFuncs_Login();
		if (! login) {
			String error = JnaInvoke.DaemonFuncs_GetLastMessage().toString();
			throw new LicenseCheckException(error);
		}
		
		boolean check = JnaInvoke.DaemonFuncs_Check();
		if (! check) {
			String error = JnaInvoke.DaemonFuncs_GetLastMessage().toString();
			throw new LicenseCheckException(error);
		}
		licenses.put("MAIN", check);
		return check;
	}

	/**
	 * 检测模块授权，未授权时抛出异常
	 *
	 * @param module 模块序号
	 */
	public static boolean checkModule(int module) {
		String moduleName = "MODULE" + module;
		if (licenses.containsKey(moduleName))
			return licenses.get(moduleName);
		isValid();

		boolean login = JnaInvoke.DaemonFuncs_CheckModule(module);
		if (! login) {
			String error = JnaInvoke.DaemonFuncs_GetLastMessage().toString();
			throw new LicenseCheckException(error);
		}
		
		boolean check = JnaInvoke.DaemonFuncs_Check();
		if (!check) {
			String error = JnaInvoke.DaemonFuncs_GetLastMessage().toString();
			throw new LicenseCheckException(error);
		}
		licenses.put(moduleName, true);
		return true;
	}
	
	/**
	 * 检测模块授权，模块未授权时返回 false
	 *
	 * @param module 模块序号
	 */
	public static boolean checkModuleNoException(int module) {
		String moduleName = "MODULE" + module;
		if (licenses.containsKey(moduleName))
			return licenses.get(moduleName);
		// A failed main license still throws here rather than returning false.
		isValid();
		
		boolean login = JnaInvoke.DaemonFuncs_CheckModule(module);
		if (! login) {
			JnaInvoke.DaemonFuncs_GetLastMessage().toString();
			// Failures are not cached, so the next call asks the daemon again.
			return false;
		}
		
		boolean check = JnaInvoke.DaemonFuncs_Check();
		if (!check) {
			JnaInvoke.DaemonFuncs_GetLastMessage().toString();
			return false;
		}
		licenses.put(moduleName, true);
		return true;
	}
}
