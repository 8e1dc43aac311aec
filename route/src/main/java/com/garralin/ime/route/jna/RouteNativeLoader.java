package com.garralin.ime.route.jna;

import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.system.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * 从jar包中解压路径规划本地库到临时目录
 */
public class RouteNativeLoader {

    /**
     * extracts the dsRoute native library.
     *
     * @return 解压成功返回本地库文件路径，否则返回null
     */
    public static String initializeLibrary() {
        // Load the os-dependent library from the jar file
        String nativeLibraryName = System.mapLibraryName("dsRoute");
        // Libraries are bundled under native/<os folder>/. If there is no library for the current
        // OS, this returns null instead of throwing.
        String nativeLibraryPath = "native/" + OSInfo.getNativeLibFolderPathForCurrentOS();
        if (ResourceUtil.getResource(nativeLibraryPath + "/" + nativeLibraryName) == null) {
            return null;
        }

        // Temporary folder for the native lib. Use the value of java.io.tmpdir
        String tempFolder = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();

        try {
           // An IOException is logged and reported to the caller as null.
           return extractLibraryFile(nativeLibraryPath, nativeLibraryName, tempFolder);
        } catch (IOException e) {
            StaticLog.error(e.getMessage());
            return null;
        }


    }

    /**
     * Extract the specified library file to the target folder
     *
     * @param libFolderForCurrentOS
     * @param libraryFileName
     * @param targetFolder
     * @return path of the extracted library file
     */
    private static String extractLibraryFile(String libFolderForCurrentOS, String libraryFileName, String targetFolder) throws IOException {
        String nativeLibraryFilePath = libFolderForCurrentOS + "/" + libraryFileName;

        // The version and architecture are part of the name, so builds do not overwrite each
        // other's temp copy, e.g. route-<version>-<arch>-libdsRoute.so on Linux.
        String extractedLibFileName = "route-" + getVersion() + "-"+OSInfo.getArchName()+"-"+ libraryFileName;
        File extractedLibFile = new File(targetFolder, extractedLibFileName);


        // An existing copy is reused only when its MD5 matches the bundled resource. Otherwise it
        // is deleted and extracted again, and a failed delete throws.
        if (extractedLibFile.exists()) {
            // test md5sum value
            String md5sum1;
            try (InputStream in = ResourceUtil.getStream(nativeLibraryFilePath)) {
                md5sum1 = SecureUtil.md5(in);
            }
            String md5sum2 = SecureUtil.md5 (extractedLibFile);

            if (md5sum1.equals(md5sum2)) {
                return extractedLibFile.getAbsolutePath();
            } else {
                // remove old native lib file
                boolean deletionSucceeded = extractedLibFile.delete();
                if (!deletionSucceeded) {
                    throw new IOException(
                            "failed to remove existing native library file: " + extractedLibFile.getAbsolutePath());
                }
            }
        }

        // Copy and chmod failures are logged and reported to the caller as null.
        try(InputStream in = ResourceUtil.getStream(nativeLibraryFilePath)){
            // Extract the native library into the target directory
            Files.copy(in, extractedLibFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if(!SystemUtil.getOsInfo().isWindows()){
                RuntimeUtil.exec("chmod","755",extractedLibFile.getAbsolutePath());
            }
    }catch (Exception e){
        StaticLog.error("初始化软路径规划服务失败 : "+e.getMessage());
        return null;
    }
        return extractedLibFile.getAbsolutePath();
    }

    public static String getVersion() {
        URL versionFile = RouteNativeLoader.class.getResource("/META-INF/maven/com.garralin.ime/ime-route/pom.properties");
        String version = "unknown";
        try {
            if (versionFile != null) {
                Properties versionData = new Properties();
                try (InputStream in = versionFile.openStream()) {
                    versionData.load(in);
                }
                version = versionData.getProperty("version", version);
                // Everything except digits and dots is stripped, e.g. "1.2.0-SNAPSHOT" becomes
                // "1.2.0". Without pom.properties, "unknown" is used.
                version = version.trim().replaceAll("[^0-9.]", "");
            }
        } catch (IOException e) {
            StaticLog.error(e);
        }
        return version;
    }
}
