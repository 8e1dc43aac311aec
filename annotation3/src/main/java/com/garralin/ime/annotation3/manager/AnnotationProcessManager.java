/*
 * Launches and tracks external annotation server processes, one per service name. At startup init
 * picks the bundled executable for the OS, or records why none can be used. start allocates a
 * port, writes the service's config as JSON under components/annoConfig/<name>, runs the
 * executable with that file, optionally waits for the port to open, and registers the process in
 * PROCESSES. valid, stop and clear read or empty that shared map.
 */
package com.garralin.ime.annotation3.manager;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.system.OsInfo;
import cn.hutool.system.SystemUtil;

import com.garralin.ime.annotation3.dto.ConfigJson;
import com.garralin.ime.core.entity.ServiceAnnotation;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * @desc 立体注记进程管理器
 **/
@Component
public class AnnotationProcessManager {

    @Resource
    private Environment env;

    private final Logger LOGGER = LoggerFactory.getLogger(AnnotationProcessManager.class);

    /**
     * Set true only when a usable executable was found, and start refuses to run while it is
     * false.
     */
    private boolean valid = false;

    /**
     * 服务器可执行文件
     */
    private String starter = "";

    /**
     * Holds the reason the component is unusable, and start uses it as its exception message.
     */
    private String error = "";

    /**
     * This is a relative path, so executables and config files resolve against the JVM's working
     * directory.
     */
    private final String DIR = "components";

    private final String WINDOWS_EXEC = "poi-cluster.exe";
    private final String LINUX_EXEC = "poi-cluster_linux";

    @PostConstruct
    public void init() {
        // Any exception is kept in error instead of thrown, so the application still starts and
        // only later start calls fail.
        try {
            OsInfo osInfo = SystemUtil.getOsInfo();
            if (osInfo.isWindows()) {
                windowsInit();
            } else if (osInfo.isLinux()) {
                linuxInit();
            } else {
                error = "立体注记服务不可用, 不支持的系统 : " + osInfo.getName();
                LOGGER.error(error);
            }
        } catch (Exception e) {
            error = "立体注记服务不可用 : " + e.getMessage();
            LOGGER.error(error);
        }
    }

    private void windowsInit() {
        //windows
        File file = new File(DIR, WINDOWS_EXEC);
        if(!file.exists()) {
            error = "未找到立体注记组件 : " + file.getAbsolutePath();
            LOGGER.error(error);
            return;
        }
        valid = true;
        starter = DIR + File.separator + WINDOWS_EXEC;
    }

    private void linuxInit() {
        OsInfo osInfo = SystemUtil.getOsInfo();
        String arch = osInfo.getArch();
        // A null architecture passes this test, and only a known value without x86 or amd64, such
        // as aarch64, is rejected.
        if(arch != null && !arch.contains("x86") && !arch.contains("amd64")){
            //linux arm
            error = "立体注记服务不可用, 不支持的linux系统架构 : " + arch;
            LOGGER.error(error);
            return;
        }

        File file = new File(DIR, LINUX_EXEC);
        if(!file.exists()) {
            error = "未找到立体注记组件 : " + file.getAbsolutePath();
            LOGGER.error(error);
            return;
        }
        // Grants execute permission to the bundled binary when it lacks it, before it is marked
        // valid.
        if(!file.canExecute()){
            RuntimeUtil.exec("chmod 777 " + file.getAbsolutePath());
        }

        valid = true;
        starter = file.getAbsolutePath();
    }

    // 端口管理
    private final AtomicInteger PORT = new AtomicInteger(20000);

    // 立体注记进程
    private final Map<String, Process> PROCESSES = new ConcurrentHashMap<>();

    /**
     * @desc 启动立体注记进程
     * @param serviceAnnotation 立体注记服务
     * @param configJson 立体注记配置
     */
    public void start(ServiceAnnotation serviceAnnotation, ConfigJson configJson) {
        //是否为docker
        boolean docker = env.getProperty("garralin.docker", Boolean.class, false);
        // Throws IllegalStateException carrying the init error when no executable is usable.
        Assert.state(valid, error);

        // 立体注记部署名称
        String name = serviceAnnotation.getName();
        // 检查注记服务是否已经启动
        if (PROCESSES.containsKey(name)) {
            // When the name is already running, no port is taken and the entity's config and port
            // are left unchanged.
            return;
        }

        // 端口检查
        int p = PORT.getAndIncrement();
        // Outside docker, ports that netstat already shows are skipped; for example, if 20000 is
        // busy, 20001 is tried next. Ports are never handed back to the counter, even after stop.
        if(!docker) {
            while (invalid(p)) {
                p = PORT.getAndIncrement();
            }
        }
        // The port is set before serializing, so the launched process reads it from its config
        // file.
        configJson.setServerPort(p);

        // 生成配置文件
        String json = JSONUtil.toJsonStr(configJson);
        // 配置文件路径
        String jsonPath = DIR + File.separator + "annoConfig" + File.separator + name;
        File configFile = new File(jsonPath, "config.json");
        // Canonical paths reject names such as ../x that would place config.json outside
        // components/annoConfig, and they do so before anything is written.
        Assert.isTrue(isInside(new File(DIR, "annoConfig"), configFile.getParentFile()), "无效的服务名称 : " + name);
        FileUtil.mkParentDirs(configFile);
        FileUtil.writeString(json, configFile, "UTF-8");

        // 准备好配置文件, 启动进程
        LOGGER.info("开始启动立体注记服务进程...");
        // The absolute path of the config file is the only argument passed to the executable.
        Process process = RuntimeUtil.exec(starter, configFile.getAbsolutePath());

        // This only catches a process that has already exited at this instant, and its stderr text
        // becomes the message.
        if (!process.isAlive()) {
            String error = IoUtil.read(process.getErrorStream(), CharsetUtil.systemCharset());
            throw new RuntimeException("启动立体注记服务失败 : " + error);
        }

        // In docker the process is registered without waiting for its port to appear.
        if (!docker) {
            check(p, process);
        }

        // The process is registered only after the checks pass, so a failed start leaves no entry
        // and the name can be retried.
        PROCESSES.put(name, process);
        LOGGER.info("立体注记服务进程启动成功");

        // The stored config includes the assigned serverPort.
        serviceAnnotation.setConfig(JSONUtil.toJsonStr(configJson));
        serviceAnnotation.setPort(p);
    }

    /**
     * The separator appended to the base stops a sibling such as annoConfigX from matching by
     * prefix, and any IOException counts as outside.
     */
    private boolean isInside(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Polls for up to three rounds: wait up to 1 s, or less if the process exits, and succeed once
     * the port shows in netstat; otherwise wait up to 2 s more. After three misses, about 9 s at
     * most, the process is destroyed and IllegalStateException is thrown.
     */
    private void check(int p, Process process) {
        int count = 3;
        while (count > 0) {
            try {
                process.waitFor(1, TimeUnit.SECONDS);
            } catch (Exception ignore) {

            }
            if (invalid(p)) {
                break;
            }
            count--;
            try {
                process.waitFor(2, TimeUnit.SECONDS);
            } catch (Exception ignore) {

            }
        }

        if (count <= 0) {
            RuntimeUtil.destroy(process);
        }
        Assert.state(count > 0, "服务进程启动超时!");
    }

    /**
     * Returns true when the filtered netstat output contains ":" plus the port, which means the
     * port is in use. start uses this to skip busy ports, and check uses it to see that the server
     * came up.
     */
    private boolean invalid(int port) {
        String cmd;
        if (SystemUtil.getOsInfo().isWindows()) {
            cmd = "cmd.exe /c netstat -nao | findstr " + port;
        } else {
            // Linux平台
            cmd = "netstat -nltp | grep " + port;
        }
        String result = RuntimeUtil.execForStr(cmd);
        return result.contains(":" + port);
    }


    /**
     * @desc 进程验证
     * @param serviceAnnotation 立体注记服务
     * @return 验证结果
     */
    public boolean valid(ServiceAnnotation serviceAnnotation) {
        // Returns false for unknown names. A tracked process that has died returns false but stays
        // in the map until stopped.
        String name = serviceAnnotation.getName();
        if (!PROCESSES.containsKey(name)) {
            return false;
        }
        return PROCESSES.get(name).isAlive();
    }

    /**
     * @desc 停止进程. 释放端口资源
     * @param serviceAnnotation 立体注记服务
     */
    public void stop(ServiceAnnotation serviceAnnotation) {
        String name = serviceAnnotation.getName();
        if (PROCESSES.containsKey(name)) {
            RuntimeUtil.destroy(PROCESSES.get(name));
            PROCESSES.remove(name);
        }
        // Status and port are reset even when no process was tracked for the name.
        serviceAnnotation.setStatus(0);
        serviceAnnotation.setPort(null);
    }

    /**
     * Unlike the overload that takes an entity, this leaves status and port untouched.
     */
    public void stop(String name) {
        if (PROCESSES.containsKey(name)) {
            RuntimeUtil.destroy(PROCESSES.get(name));
            PROCESSES.remove(name);
        }
    }

    /**
     * Destroys only the processes this instance started, and the port counter is not reset.
     */
    public void clear() {
        PROCESSES.values().forEach(RuntimeUtil::destroy);
        PROCESSES.clear();
    }

    /**
     * Kills every process with the executable's name, including ones left by an earlier run that
     * are not tracked here. PROCESSES is not changed, and failures are only logged.
     */
    public void clearAllProcesses() {
        OsInfo osInfo = SystemUtil.getOsInfo();
        String cmd;
        if (osInfo.isWindows()) {
            //windows
            cmd = "taskkill /f /im " + WINDOWS_EXEC;
        }  else {
            //linux
            cmd = "pkill -9 " + LINUX_EXEC;
        }

        LOGGER.info("清除三维注记服务遗留进程...");
        try {
            String result = RuntimeUtil.execForStr(cmd);
            LOGGER.info(result);
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
        }
    }

    public Set<String> getStartedServices() {
        // Returns a live view of the map's keys, so it reflects later starts and stops.
        return PROCESSES.keySet();
    }


    /**
     * A standalone calculation that prints a fixed bbox's extent divided by a resolution for level
     * 15; the split accepts a plain or URL-encoded comma.
     */
    public static void main(String[] args) {
        String bbox = "103.43627929687506,28.048095703124993,103.46923828125006,28.059082031249993";
        String[] arr = bbox.split(",|%2C");
        double xmin = Double.parseDouble(arr[0]);
        double ymin = Double.parseDouble(arr[1]);
        double xmax = Double.parseDouble(arr[2]);
        double ymax = Double.parseDouble(arr[3]);
        double xdiff = xmax - xmin;
        double ydiff = ymax - ymin;
        // 层级
        int level = 15;
        // res = extent / (256 * Math.pow(2, level))
        double res = 1.4062500000000002 / Math.pow(2, level);
        // res is the constant divided by 2^15 = 32768, so width equals xdiff times 32768 divided
        // by that constant.
        double width = xdiff / res;
        double height = ydiff / res;
        System.out.println("宽 : " + width);
        System.out.println("高 : " + height);
    }
}
