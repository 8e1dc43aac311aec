/*
 * Builds the native-library folder name as OS/arch from system properties, mapping common
 * spellings to fixed names; for example, Windows 10 on amd64 gives Windows/x86_64.
 */
package com.garralin.ime.route.jna;

import java.util.Locale;

/**
 * 当前系统的本地库目录名，如 Linux/x86_64
 */
public class OSInfo {

    /**
     * @return 本地库在jar包 native/ 下的目录，如 Linux/x86_64
     */
    public static String getNativeLibFolderPathForCurrentOS() {
        return getOSName() + "/" + getArchName();
    }

    private static String getOSName() {
        // Lower-casing with Locale.ROOT keeps the matches stable under any default locale; the
        // first matching check wins, so windows is tested before mac.
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (osName.contains("windows")) {
            return "Windows";
        } else if (osName.contains("mac") || osName.contains("darwin")) {
            return "Mac";
        } else if (osName.contains("linux")) {
            return "Linux";
        }
        // 其他系统去掉非字母数字字符后使用
        return System.getProperty("os.name").replaceAll("\\W", "");
    }

    /**
     * @return 规范化的处理器架构名，如 x86_64、x86、aarch64
     */
    public static String getArchName() {
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        switch (arch) {
            case "amd64":
            case "x86_64":
            case "x64":
                return "x86_64";
            case "x86":
            case "i386":
            case "i486":
            case "i586":
            case "i686":
                return "x86";
            case "aarch64":
            case "arm64":
                return "aarch64";
            default:
                // Other architectures keep the lower-cased property minus characters outside
                // letters, digits and underscore, so ppc64le stays as it is.
                return arch.replaceAll("\\W", "");
        }
    }
}
