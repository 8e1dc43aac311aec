/*
 * Every ten minutes, reads the per-minute Tomcat access-log files for a ten-minute window ending
 * one minute back, and parses each line into an AccessLog for service requests only. It then
 * aggregates them into four maps keyed by request time to the second: per service, per client IP,
 * per user agent and per referrer. Each file gets fresh maps, is saved through the four
 * repositories, and is then deleted. Deletions that fail are kept in a static set and retried at
 * the start of later runs.
 */
package com.garralin.ime.log.component;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileReader;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.useragent.Browser;
import cn.hutool.http.useragent.OS;
import cn.hutool.http.useragent.UserAgent;
import cn.hutool.http.useragent.UserAgentUtil;

import com.garralin.ime.core.config.EnvHelper;
import com.garralin.ime.core.dao.ServiceLogsClientRepository;
import com.garralin.ime.core.dao.ServiceLogsDNRepository;
import com.garralin.ime.core.dao.ServiceLogsRepository;
import com.garralin.ime.core.dao.ServiceLogsTrafficRepository;
import com.garralin.ime.core.entity.ServiceLogs;
import com.garralin.ime.core.entity.ServiceLogsClient;
import com.garralin.ime.core.entity.ServiceLogsDomainName;
import com.garralin.ime.core.entity.ServiceLogsTraffic;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AccessLogHandler {
    @Resource
    ServiceLogsRepository logStatsDao;
    @Resource
    ServiceLogsTrafficRepository trafficDao;
    @Resource
    ServiceLogsClientRepository clientDao;
    @Resource
    ServiceLogsDNRepository domainNameDao;
    @Resource
    EnvHelper envHelper;

    /**
     * When true, success() counts a 404 as a success; init() replaces this default with the
     * configured value.
     */
    private boolean ignore404 = true;

    @PostConstruct
    public void init(){
        ignore404 = envHelper.get("garralin.log.ignore-service-data-not-found", Boolean.class, true);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AccessLogHandler.class);
    /**
     * Must produce the same suffix Tomcat uses. With the default, each file is named access_log
     * plus a dot and the year, month, day, hour and minute joined by dashes, then .log.
     */
    @Value("${tomcat.accesslog.file-date-format:.yyyy-MM-dd-HH-mm}")
    private String datePattern;
    /**
     * 访问日志正则表达式
     */
    private static final String LOG_PATTERN = "^([\\d.:]+) (\\S+) (\\S+) \\[([\\w:/]+\\s[+\\-]\\d{4})]"
            + " \"(\\D{1,7}) (\\S+) (\\S+)\" (\\d{3}) (\\S+) (\\d+) \"(\\S+)\" \"([\\S\\s]+)\"";
    /**
     * Groups: 1 client IP, 4 timestamp, 5 method, 6 URL, 7 protocol, 8 status, 9 response bytes or
     * "-", 10 elapsed-time number, 11 referrer without spaces, 12 user agent.
     */
    public static Pattern pattern = Pattern.compile(LOG_PATTERN);
    /**
     * 访问日志正则的分组数
     */
    public static final int LOG_FIELD_NUM = 12;
    /**
     * 访问日志日期时间格式化模板
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US);
    /**
     * Only URLs containing this prefix count as service requests.
     */
    private static final String REST = "/ime-cloud/rest/";
    /**
     * Starts with REST, so it must be tested separately to drop admin calls.
     */
    private static final String REST_ADMIN = "/ime-cloud/rest/admin";
    /**
     * 某次统计没有删除掉的统计完的日志文件(防止一些日志删除不掉)
     */
    private static final Set<String> LOG_FILE_CLEAN_SET = new HashSet<>();
    /**
     * Set when the class loads; minutes earlier than one minute before this are not read, so files
     * from before startup are neither counted nor deleted.
     */
    private static final long START_AT = System.currentTimeMillis();


    /**
     * 统计过去10分钟的日志
     */
    @Scheduled(cron = "0 */10 * * * *")
    public void doWork() {
        // 清理未删掉的日志文件
        if(!LOG_FILE_CLEAN_SET.isEmpty()) {
            // Entries whose retried deletion returns true drop out of the set.
            LOG_FILE_CLEAN_SET.removeIf(FileUtil::del);
            // Once 60 or more paths are still stuck, they are given up on and the set is emptied.
            if (LOG_FILE_CLEAN_SET.size() >= 60) {
                LOGGER.error("无法删除access_log日志, 清手动清理!");
                LOG_FILE_CLEAN_SET.clear();
            }
        }
        long now = System.currentTimeMillis();
        long min = 60 * 1000L;
        // With i from 0 to 9 the window covers minutes now-11 to now-2. A run on the minute M
        // reads M-11 through M-2, and the next run ten minutes later starts at M-1, so runs tile
        // without gaps or overlap. The last minute is left alone while Tomcat may still be writing
        // it.
        long from = now - min * 11; // 推迟一分钟
        // 过去10分钟的日志文件路径, 跳过启动前的
        List<String> logs = IntStream.range(0, 10).mapToObj(i -> {
            long logTime = from + i * min;
            // Compared on the minute's start time, so a minute that began more than one minute
            // before startup is dropped.
            if(logTime < (START_AT - min)) {
                return null;
            } else {
                // datePattern must match Tomcat's file-date-format, or no file name lines up. The
                // path is relative to the working directory.
                String dateStr = new SimpleDateFormat(datePattern).format(logTime);
                return "logs" + File.separator + "access_log" + dateStr + ".log";
            }
        })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        for (String logPath : logs) {
            File logFile = new File(logPath);
            // Minutes with no traffic may have no file; they are skipped.
            if(!logFile.exists()) continue;
            // A line that does not match the pattern is logged and skipped.
            List<AccessLog> accessLogs = FileReader.create(logFile).readLines().stream()
                    .map(this::toAccessLog)
                    .filter(Objects::nonNull).collect(Collectors.toList());
            // Built per file, so equal keys from different files become separate rows.
            Map<String, ServiceLogs> serviceLogMap = new HashMap<>();
            Map<String, ServiceLogsTraffic> serviceLogTrafficMap = new HashMap<>();
            Map<String, ServiceLogsClient> serviceLogClientMap = new HashMap<>();
            Map<String, ServiceLogsDomainName> serviceLogDomainMap = new HashMap<>();
            for (AccessLog log : accessLogs) {
                saveServiceLog(serviceLogMap, log);
                saveServiceLogTraffic(serviceLogTrafficMap, log);
                saveServiceLogClient(serviceLogClientMap, log);
                saveServiceLogRefer(serviceLogDomainMap, log);
            }
            if(!serviceLogMap.isEmpty()) {
                logStatsDao.saveAll(serviceLogMap.values());
            }
            if(!serviceLogTrafficMap.isEmpty()) {
                trafficDao.saveAll(serviceLogTrafficMap.values());
            }
            if(!serviceLogClientMap.isEmpty()) {
                clientDao.saveAll(serviceLogClientMap.values());
            }
            if(!serviceLogDomainMap.isEmpty()) {
                domainNameDao.saveAll(serviceLogDomainMap.values());
            }
            if(accessLogs.size() > 0) {
                LOGGER.info("统计日志 : " + logPath + " 完成, "
                        + "共 : " + accessLogs.size() +" 条访问记录");
            }
            // Deletion follows all four saves. If a save throws, doWork stops here, and this file
            // and any later ones in the window are neither deleted nor read again, because the
            // next run's window has moved on.
            try {
                if(!FileUtil.del(logFile)) {
                    LOGGER.warn("删除日志失败 : " + logFile.getAbsolutePath() + " , 10分钟后自动重试");
                    LOG_FILE_CLEAN_SET.add(logFile.getAbsolutePath());
                }
            } catch (Exception e) {
                LOGGER.warn("删除日志失败 : " + logFile.getAbsolutePath() + " , 10分钟后自动重试");
                LOG_FILE_CLEAN_SET.add(logFile.getAbsolutePath());
            }
        }
    }

    private void saveServiceLogRefer(Map<String, ServiceLogsDomainName> map, AccessLog log) {
        // Rows count requests per referrer, service name and second.
        String referKey = String.format("%s_%s_%d", log.getReference(),
                log.getServiceName(), log.getRequestTime().getTime());
        ServiceLogsDomainName domain;
        if (map.containsKey(referKey)) {
            domain = map.get(referKey);
            domain.setNum(domain.getNum() + 1);
        } else {
            domain = new ServiceLogsDomainName();
            domain.setId(IdUtil.fastSimpleUUID());
            domain.setRequestTime(log.getRequestTime());
            domain.setServiceName(log.getServiceName());
            domain.setDomainName(log.getReference());
            domain.setNum(1);
        }
        map.put(referKey, domain);
    }

    private void saveServiceLogClient(Map<String, ServiceLogsClient> map, AccessLog log) {
        // Keyed on the raw user-agent string, so agents that parse to the same OS and browser
        // still get separate rows. The string is parsed only when a key is first seen.
        String clientKey = String.format("%s_%s_%d", log.getClient(),
                log.getServiceType(), log.getRequestTime().getTime());
        ServiceLogsClient logsClient;
        if(map.containsKey(clientKey)) {
            logsClient= map.get(clientKey);
            logsClient.setNum(logsClient.getNum() + 1);
        } else {
            logsClient = new ServiceLogsClient();
            logsClient.setId(IdUtil.fastSimpleUUID());
            logsClient.setRequestTime(log.getRequestTime());
            logsClient.setNum(1);
            logsClient.setServiceType(log.getServiceType());
            String userAgentString = log.getClient();
            UserAgent userAgent = UserAgentUtil.parse(userAgentString);
            OS os = userAgent.getOs();
            logsClient.setClientOS(os.getName());
            Browser browser = userAgent.getBrowser();
            logsClient.setReqBrowser(browser.getName());
            logsClient.setReqBrowserVersion(browser.getVersion(userAgentString));
            logsClient.setReqPlatform(userAgent.getPlatform().getName());
        }
        map.put(clientKey, logsClient);
    }

    private void saveServiceLogTraffic(Map<String, ServiceLogsTraffic> map, AccessLog log) {
        // Sums response bytes per client IP and second.
        String trafficKey = String.format("%s_%d", log.getIp(), log.getRequestTime().getTime());
        ServiceLogsTraffic logsTraffic;
        if(map.containsKey(trafficKey)) {
            logsTraffic = map.get(trafficKey);
            logsTraffic.setTraffic(logsTraffic.getTraffic() + log.getTraffic());
        } else {
            logsTraffic = new ServiceLogsTraffic();
            logsTraffic.setId(IdUtil.fastSimpleUUID());
            logsTraffic.setIp(log.getIp());
            logsTraffic.setRequestDateTime(log.getRequestTime());
            logsTraffic.setTraffic(log.getTraffic());
        }
        map.put(trafficKey, logsTraffic);
    }

    private void saveServiceLog(Map<String, ServiceLogs> serviceLogMap, AccessLog log) {
        // Per service type, name and second, concurrIncrement counts requests while the other
        // calls add up bytes and elapsed time and split the count into successes and failures.
        String logKey = String.format("%s_%s_%d", log.getServiceType(),
                log.getServiceName(), log.getRequestTime().getTime());
        ServiceLogs serviceLogs;
        if(serviceLogMap.containsKey(logKey)) {
            serviceLogs = serviceLogMap.get(logKey);
        } else {
            serviceLogs = new ServiceLogs();
            serviceLogs.setServiceName(log.getServiceName());
            serviceLogs.setServiceType(log.getServiceType());
            serviceLogs.setId(IdUtil.fastSimpleUUID());
            serviceLogs.setRequestDateTime(log.getRequestTime());
        }
        serviceLogs.concurrIncrement(1L);
        serviceLogs.responseBytesIncrement(log.getTraffic());
        serviceLogs.responseTimeIncrement(log.getUsed());
        if(success(log.getCode())) {
            serviceLogs.responseSuccIncrement(1L);
        } else {
            serviceLogs.responseFailIncrement(1L);
        }
        serviceLogMap.put(logKey, serviceLogs);
    }

    private AccessLog toAccessLog(String log) {
        Matcher matcher = pattern.matcher(log);
        if(!matcher.matches() || LOG_FIELD_NUM != matcher.groupCount()) {
            LOGGER.error("日志正则匹配失败：" + log);
            return null;
        }
        // Group 6 is the request path including any query string.
        String url = matcher.group(6);
        // 不是请求服务的
        if(!url.contains(REST)) return null;
        if(url.contains(REST_ADMIN)) return null;
        // Takes the text after the first REST prefix, up to any "?". For example
        // "/ime-cloud/rest/roads/feature/query?x=1" gives "roads/feature/query", so the service
        // name is "roads" and the type is "feature".
        String tag = StrUtil.subAfter(url, REST, false);
        String flag = "?";
        if(tag.contains(flag)) {
            tag = StrUtil.subBefore(tag, flag, false);
        }
        String[] arr = tag.split("/");
        // Fewer than two path segments means no service name and type, so the line is not a
        // service request.
        if(arr.length < 2) return null;
        String serviceName = arr[0];
        String serviceType = arr[1];
        // Requests of type database or log are left out of the statistics.
        if("database".equals(serviceType) || "log".equals(serviceType)) {
            return null;
        }
        String ip = matcher.group(1);
        ip = ip.equals("0:0:0:0:0:0:0:1") ? "127.0.0.1" : ip;
        String reqTime = matcher.group(4);
        String code = matcher.group(8);
        String traffic = matcher.group(9);
        // Tomcat writes "-" when no body was sent; it counts as zero bytes.
        traffic = traffic.equals("-") ? "0" : traffic;
        String used = matcher.group(10);
        String reference = matcher.group(11);
        String client= matcher.group(12);
        AccessLog accessLog = new AccessLog();
        accessLog.setIp(ip);
        accessLog.setRequestTime(parse(reqTime));
        // Group 10 and group 8 match only digits, so these parses cannot fail on format.
        accessLog.setUsed(Long.parseLong(used));
        accessLog.setClient(client);
        accessLog.setCode(Integer.parseInt(code));
        accessLog.setUrl(url);
        accessLog.setReference(reference);
        accessLog.setTraffic(Long.parseLong(traffic));
        accessLog.setServiceName(serviceName);
        accessLog.setServiceType(serviceType);
        return accessLog;
   }

    private Date parse(String dateString) {
        try {
            // Falls back to the current time on failure, so such records are keyed under the run
            // time rather than the request time.
            return DATE_FORMAT.parse(dateString);
        } catch (Exception e) {
            LOGGER.error("解析日志时间失败 : " + dateString + " , 使用当前时间");
            return new Date();
        }
    }

    private boolean success(int code) {
        // Only exactly 200 is a success. Other codes such as 204, 304 or 500 count as failures,
        // and 404 counts as a success only while ignore404 is set.
        if(code == 200) return true;
        else if(code == 404 && ignore404) return true;
        else return false;
    }

    public static void main(String[] args) {
        // Prints the current time with a minute-level pattern; doWork does not use it.
        System.out.println(new SimpleDateFormat("yyyy-MM-dd-HH-m-").format(new Date()));
    }

}
