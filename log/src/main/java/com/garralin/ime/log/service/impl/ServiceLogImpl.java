/*
 * Serves statistics over service access logs for charts and a spreadsheet export, reading only
 * through the injected Spring Data repositories and returning Hutool JSON objects whose parallel
 * arrays hold chart labels and values. Per-service summary rows (ServiceLogsStats) feed the
 * filtering, ranking, success-ratio and range-classification methods. Raw log rows (ServiceLogs)
 * are folded into 30-minute average-response-time series, and day-grouped counts are padded into
 * 7- or 30-day series. Shares are rounded to one decimal through a per-thread DecimalFormat, with
 * one share computed as a remainder so the non-zero shares total 100. logStatsDownload builds an
 * XLSX workbook by creating the styles first and then the detail, publish, status, traffic and
 * response sheets, each filled by its own private export method.
 */
package com.garralin.ime.log.service.impl;

import cn.hutool.core.date.format.FastDateFormat;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSON;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import com.garralin.ime.core.constants.ServiceStatus;
import com.garralin.ime.core.constants.ServiceType;
import com.garralin.ime.core.dao.ServiceLogsClientRepository;
import com.garralin.ime.core.dao.ServiceLogsDNRepository;
import com.garralin.ime.core.dao.ServiceLogsOverviewRepository;
import com.garralin.ime.core.dao.ServiceLogsRepository;
import com.garralin.ime.core.dao.ServiceLogsRepository2;
import com.garralin.ime.core.dao.ServiceLogsStatsRepository;
import com.garralin.ime.core.dao.ServiceLogsTrafficRepository;
import com.garralin.ime.core.entity.ServiceLogs;
import com.garralin.ime.core.entity.ServiceLogsOverview;
import com.garralin.ime.core.entity.ServiceLogsStats;
import com.garralin.ime.log.service.IServiceLogService;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Holds no per-request state in fields; every method builds its result from repository reads and
 * local collections.
 */
@Service
public class ServiceLogImpl implements IServiceLogService {

    /**
     * FastDateFormat is immutable and thread-safe, so one static instance can format creation
     * times for every export.
     */
    private static final FastDateFormat finalDateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * logsDao supplies raw log rows and the per-service overview row, logsDao2 day-grouped counts,
     * statsDao the per-service summary rows, and the remaining repositories the traffic, reference
     * and client rankings.
     */
    @Resource
    private ServiceLogsRepository logsDao;
    @Resource
    private ServiceLogsRepository2 logsDao2;
    @Resource
    private ServiceLogsOverviewRepository overViewDao;
    @Resource
    private ServiceLogsStatsRepository statsDao;

    @Resource
    private ServiceLogsTrafficRepository trafficDao;

    @Resource
    private ServiceLogsDNRepository referrenceDao;
    @Resource
    private ServiceLogsClientRepository clientDao;

    /**
     * Rounds to one decimal place, for example 33.333 becomes "33.3". Values below 1 format
     * without a leading zero (0.5 becomes ".5"), which Double.parseDouble still reads. One per
     * thread, as DecimalFormat is not thread-safe.
     */
    private static final ThreadLocal<DecimalFormat> format = ThreadLocal.withInitial(() -> new DecimalFormat("#.0"));

    @Override
    public List<ServiceLogsStats> getServiceLogsByType(String type) {
        // A blank type returns every summary row. Otherwise the name is mapped through
        // ServiceType.fromName to the stored type value that the query filters on.
        if(StringUtils.isBlank(type)){
            return (List<ServiceLogsStats>) statsDao.findAll();
        }
        return statsDao.getStatsInfoByServiceType(ServiceType.fromName(type).value);
    }

    @Override
    public ServiceLogsStats getServiceLogByName(String name) {
        return statsDao.getStatsInfoByName(name);
    }

    @Override
    public ServiceLogsOverview getServiceOverviewInfo() {
        // Returns the first overview row, or null when the table is empty; any further rows are
        // ignored.
        ServiceLogsOverview result = null;
        List<ServiceLogsOverview> all = (List<ServiceLogsOverview>) overViewDao.findAll();
        if(all.size()>0){
            result = all.get(0);
        }
        return result;
    }

    @Override
    public List<ServiceLogsStats> getServiceStats(String serviceName, Integer statusType, Date start, Date end) {
        // Builds the filter from whichever arguments are present and ANDs the parts together. The
        // intersection cast with Serializable makes each lambda specification serializable.
        Specification<ServiceLogsStats> s = null;
        if (StrUtil.isNotBlank(serviceName)) {
            s = (Specification<ServiceLogsStats>& Serializable)(root, cq, cb) ->
                    cb.equal(root.get("serviceName").as(String.class), serviceName);
        }
        if (statusType != null) {
            Specification<ServiceLogsStats> s2
                    = (Specification<ServiceLogsStats>& Serializable)(root, cq, cb) ->
                    cb.equal(root.get("serviceStatusType").as(Integer.class), statusType);
            s = s == null ? s2 : s.and(s2);
        }
        // The time filter applies only when both bounds are given, and between includes both ends.
        // A single bound on its own is ignored.
        if (start != null && end != null) {
            Specification<ServiceLogsStats> s3
                    = (Specification<ServiceLogsStats>& Serializable)(root, cq, cb) ->
                    cb.between(root.get("createTime").as(Date.class), start, end);
            s = s == null ? s3 : s.and(s3);
        }
        // When no argument is set, s is still null here and is passed to findAll as null.
        return statsDao.findAll(s);
    }

    /**
     * Counts how many services of each type fall into each range of the chosen metric, then turns
     * the counts into percentage shares. Each type has four counters: at or below lowRange,
     * strictly between the bounds, at or above highRange, and zero traffic (used only for
     * "bytes"). For "time" and "radio", services with no requests are skipped; "bytes" counts
     * every service.
     */
    @Override
    public JSON getServiceStatsClassify(String legend, Float lowRange, Float highRange) {
        JSONObject res = new JSONObject();
        Iterable<ServiceLogsStats> logs = statsDao.findAll();
        Iterator<ServiceLogsStats> iterator = logs.iterator();
        Map<String, List<Integer>> classifyResult = new HashMap<>();
        while (iterator.hasNext()) {
            ServiceLogsStats stats = iterator.next();
            String serviceType = stats.getServiceType();
            if (!classifyResult.containsKey(serviceType)) {
                // A type's counters are created before the skip checks below. A type whose
                // services are all skipped therefore keeps four zeros and is dropped later by the
                // sum check.
                classifyResult.put(serviceType, new ArrayList<>(Collections.nCopies(4, 0)));
            }
            List<Integer> list = classifyResult.get(serviceType);
            Double number = null;
            if ("time".equals(legend)) {
                Long requestSum = stats.getRequestSum();
                if (requestSum <= 0) {
                    continue;
                }
                number = stats.getResponseAvgTime();
            } else if ("bytes".equals(legend)) {
                number = (double) stats.getResponseBytes();
            } else if ("radio".equals(legend)) {
                Long requestSum = stats.getRequestSum();
                if (requestSum <= 0) {
                    continue;
                }
                number = stats.getRequestSuccessRadio();
            }
            // Zero-byte services get their own counter instead of being compared with the bounds.
            if ("bytes".equals(legend) && number == 0.0) {
                list.set(3, list.get(3) + 1);
                continue;
            }
            // Example with lowRange 0.5 and highRange 0.9: 0.5 counts as low, 0.7 as mid, and 0.9
            // or 0.95 as high, because the mid test excludes both bounds.
            if (number <= lowRange) {
                list.set(0, list.get(0) + 1);
                continue;
            }
            if (number > lowRange && number < highRange) {
                list.set(1, list.get(1) + 1);
                continue;
            }
            list.set(2, list.get(2) + 1);
        }
        // With no summary rows at all, the result is an empty object without the five keys.
        if (classifyResult.size() > 0) {
            JSONArray category = new JSONArray();
            JSONArray lowData = new JSONArray();
            JSONArray midData = new JSONArray();
            JSONArray highData = new JSONArray();
            JSONArray nullData = new JSONArray();
            // Entries come from a HashMap, so the category order is not fixed. The five arrays
            // still line up by index, because each kept type appends to all of them.
            for (Map.Entry<String, List<Integer>> next : classifyResult.entrySet()) {
                String key = next.getKey();
                List<Integer> value = next.getValue();
                double low = value.get(0).intValue();
                double mid = value.get(1).intValue();
                double high = value.get(2).intValue();
                double nul = value.get(3).intValue();
                double sum = low + mid + high + nul;
                if (sum <= 0) {
                    continue;
                }
                //求出占比
                double lowRadio = Double.parseDouble(format.get().format((low / sum) * 100));
                double midRadio = Double.parseDouble(format.get().format((mid / sum) * 100));
                double nulRadio = Double.parseDouble(format.get().format((nul / sum) * 100));
                // The high share is the remainder, so the four shares total 100 despite rounding.
                // For example, one low, one mid and one high service and none with zero traffic give
                // 33.3, 33.3, 0.0 and a high share of 33.4. A type with no high-range service gets 0.0.
                double highRadio = high == 0 ? 0.0 : Double.parseDouble(format.get().format(100 - lowRadio - midRadio - nulRadio));
                category.add(key);
                lowData.add(lowRadio);
                midData.add(midRadio);
                highData.add(highRadio);
                nullData.add(nulRadio);
            }
            res.putOnce("category", category);
            res.putOnce("lowData", lowData);
            res.putOnce("midData", midData);
            res.putOnce("highData", highData);
            res.putOnce("nullData", nullData);
        }
        return res;
    }

    @Override
    public List<ServiceLogsStats> getServiceStatsSort(String sortInfo, Integer limit) {
        // Only "bytes" is translated to the responseBytes property; any other value is used as the
        // sort property as given and must be something the query can sort on. The result is the
        // first limit rows in descending order, and PageRequest rejects a limit below 1.
        if ("bytes".equals(sortInfo)) {
            sortInfo = "responseBytes";
        }
        Pageable pageable = PageRequest.of(0, limit, Sort.Direction.DESC, sortInfo);
        return statsDao.getAllStatsInfo(pageable).getContent();
    }

    @Override
    public JSON getServiceStatsDetail(String serviceName) {
        JSONObject res = new JSONObject();
        // The row columns are: service type, max concurrency, concurrency sum, successful
        // responses and total response time. The average is time divided by successes, rounded to
        // one decimal and suffixed with "ms"; with no successful responses it is 0.
        Object result = logsDao.getServiceOverview(serviceName);
        // The single row arrives as an Object[], and obj[3] and obj[4] are parsed from their text
        // form. Example: 4 successes and a total time of 1500 give 375.0ms, while no successes
        // give 0.0ms because avgTime is a double.
        if (result != null) {
            Object[] obj = (Object[]) result;
            if (obj.length > 0) {
                res.putOnce("serviceType", obj[0].toString());
                res.putOnce("concurrMax", obj[1].toString());
                res.putOnce("concurrSum", obj[2].toString());
                double responseSucc = Double.parseDouble(obj[3].toString());
                double responseTime = Double.parseDouble(obj[4].toString());
                double avgTime = responseSucc > 0 ? Double.parseDouble(format.get().format(responseTime / responseSucc)) : 0;
                res.putOnce("avgResTime", avgTime + "ms");
            }
        }
        return res;
    }

    /**
     * The shape of the series depends on type. Type 1 gives the last 24 hours in 30-minute buckets
     * of average response time, and types 2 and 3 give daily counts for the last 7 or 30 days. Any
     * other type returns empty xTime and yData arrays.
     */
    @Override
    public JSON getServiceStatsQPS(String serviceName, Integer type) {
        JSONObject res = new JSONObject();
        JSONArray xTime = new JSONArray();
        JSONArray yData = new JSONArray();
        Calendar calendar = Calendar.getInstance();
        Map<String, Integer> resultMap = new HashMap<>();
        if (type == 1) {
            Date end = calendar.getTime();
            // The calendar now sits at the start of the window and is advanced by the loop below,
            // so the 24 hours yield 48 buckets.
            calendar.add(Calendar.HOUR_OF_DAY, -24);
            Date start = calendar.getTime();
            List<ServiceLogs> logs = logsDao.getServiceLogsByDate(serviceName, start, end);
            DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Each pass adds 15 minutes to get the label (the bucket midpoint) and another 15 to
            // get the bucket end, compareDate. Logs at or before compareDate are summed and
            // removed from the front of the list, so each log is counted once and the next bucket
            // resumes where this one stopped. Because the scan breaks at the first later log, logs
            // must be in ascending request time to land in the right bucket.
            while (calendar.getTimeInMillis() < end.getTime()) {
                calendar.add(Calendar.MINUTE, 15);
                String time = timeFormat.format(calendar.getTime());
                calendar.add(Calendar.MINUTE, 15);
                Date compareDate = calendar.getTime();
                Long requestSum = 0L, timeSum = 0L;
                for (Iterator<ServiceLogs> it = logs.iterator(); it.hasNext(); ) {
                    ServiceLogs log = it.next();
                    if (compareDate.before(log.getRequestDateTime())) {
                        break;
                    }
                    requestSum = requestSum + log.getResponseSucc();
                    timeSum = timeSum + log.getResponseTime();
                    it.remove();
                }
                // The bucket value is total response time divided by successful responses, rounded
                // to one decimal, or 0 for an empty bucket. Example: logs with 3 and 1 successes
                // and times 120 and 40 give 160 / 4 = 40.0.
                double sum = 0;
                if (requestSum > 0) {
                    sum = Double.parseDouble(format.get().format(timeSum * 1.0 / requestSum));
                }
                xTime.add(time);
                yData.add(sum);
            }
        } else if (type == 2) {
            // Going back 7 days and then adding one day per step produces labels from six days ago
            // up to today.
            calendar.add(Calendar.DATE, -7);
            long timeStamp = calendar.getTimeInMillis();
            // Each row is a day label and a count. The map lets days without a row default to 0,
            // which requires the label text to match the yyyy-MM-dd format used below.
            List<Object> resultSet = logsDao2.getQPSGroupByDay(serviceName, timeStamp);
            for (Iterator<Object> it = resultSet.iterator(); it.hasNext(); ) {
                Object[] obj = (Object[]) it.next();
                resultMap.put(obj[0].toString(), Integer.parseInt(obj[1].toString()));
            }
            DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd");
            for (int i = 1; i <= 7; i++) {
                calendar.add(Calendar.DATE, 1);
                String time = timeFormat.format(calendar.getTime());
                Integer sum = resultMap.get(time) == null ? 0 : resultMap.get(time);
                xTime.add(time);
                yData.add(sum);
            }
        } else if (type == 3) {
            // Works like the 7-day branch but covers 30 days ending today.
            calendar.add(Calendar.DATE, -30);
            long timeStamp = calendar.getTimeInMillis();
            List<Object> resultSet = logsDao2.getQPSGroupByDay(serviceName, timeStamp);
            for (Iterator<Object> it = resultSet.iterator(); it.hasNext(); ) {
                Object[] obj = (Object[]) it.next();
                resultMap.put(obj[0].toString(), Integer.parseInt(obj[1].toString()));
            }
            DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd");
            for (int i = 1; i <= 30; i++) {
                calendar.add(Calendar.DATE, 1);
                String time = timeFormat.format(calendar.getTime());
                Integer sum = resultMap.get(time) == null ? 0 : resultMap.get(time);
                xTime.add(time);
                yData.add(sum);
            }
        }
        res.putOnce("xTime", xTime);
        res.putOnce("yData", yData);
        return res;
    }

    /**
     * Produces the same 30-minute average-response-time series as type 1 of getServiceStatsQPS,
     * over a caller-given window in epoch milliseconds. The bucket count is the window length
     * divided by 30 minutes, rounded up. Example: a one-hour window gives two points, labelled
     * start plus 15 and start plus 45 minutes. A window that is not a multiple of 30 minutes ends
     * with a bucket reaching past end.
     */
    @Override
    public JSON getServiceStatsRT(String serviceName, Long start, Long end) {
        JSONObject res = new JSONObject();
        JSONArray xTime = new JSONArray();
        JSONArray yData = new JSONArray();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        List<ServiceLogs> logs = logsDao.getServiceLogsByDate(serviceName, new Date(start), new Date(end));
        DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        while (calendar.getTimeInMillis() < end) {
            calendar.add(Calendar.MINUTE, 15);
            String time = timeFormat.format(calendar.getTime());
            calendar.add(Calendar.MINUTE, 15);
            Date compareDate = calendar.getTime();
            Long requestSum = 0L, timeSum = 0L;
            // As in getServiceStatsQPS, the log list is consumed from the front and must be in
            // ascending request time.
            for (Iterator<ServiceLogs> it = logs.iterator(); it.hasNext(); ) {
                ServiceLogs log = it.next();
                if (compareDate.before(log.getRequestDateTime())) {
                    break;
                }
                requestSum = requestSum + log.getResponseSucc();
                timeSum = timeSum + log.getResponseTime();
                it.remove();
            }
            double sum = 0;
            if (requestSum > 0) {
                sum = Double.parseDouble(format.get().format(timeSum * 1.0 / requestSum));
            }
            xTime.add(time);
            yData.add(sum);
        }
        res.putOnce("xTime", xTime);
        res.putOnce("yData", yData);
        return res;
    }

    /**
     * Sorts services with at least one request into seven success-ratio buckets: exactly 0, up to
     * 0.2, up to 0.4, up to 0.6, up to 0.8, below 1, and 1 or more. It returns each bucket's share
     * in percent. Only the creation-time filter is used, and it applies only when both dates are
     * given.
     */
    @Override
    public JSON getServiceStatsRadio(Date start, Date end) {
        JSONObject res = new JSONObject();
        JSONArray yData = new JSONArray();
        List<Integer> dataList = new ArrayList<>(Collections.nCopies(7, 0));
        List<ServiceLogsStats> resultList = getServiceStats(null, null, start, end);
        for (Iterator<ServiceLogsStats> it = resultList.iterator(); it.hasNext(); ) {
            ServiceLogsStats next = it.next();
            if (next.getRequestSum() <= 0) {
                continue;
            }
            Double radio = next.getRequestSuccessRadio();
            if (radio == 0.0) {
                dataList.set(0, dataList.get(0) + 1);
                continue;
            }
            if (radio <= 0.2) {
                dataList.set(1, dataList.get(1) + 1);
                continue;
            }
            if (radio <= 0.4) {
                dataList.set(2, dataList.get(2) + 1);
                continue;
            }
            if (radio <= 0.6) {
                dataList.set(3, dataList.get(3) + 1);
                continue;
            }
            if (radio <= 0.8) {
                dataList.set(4, dataList.get(4) + 1);
                continue;
            }
            if (radio < 1) {
                dataList.set(5, dataList.get(5) + 1);
                continue;
            }
            dataList.set(6, dataList.get(6) + 1);
        }
        int num = 0;
        for (Integer i : dataList) {
            num += i;
        }
        // An empty result is divided by 1 instead of 0, so every share comes out as 0.0.
        num = num == 0 ? 1 : num;
        int len = dataList.size();
        double sum = 0;
        for (int i = 0; i < len; i++) {
            Integer size = dataList.get(i);
            // The last share is 100 minus the rounded shares before it, unless its bucket is
            // empty. Example: one service each in buckets 1, 2 and 6 gives 33.3, 33.3 and 33.4.
            if (i == len - 1) {
                if (size == 0) {
                    yData.add(0.0);
                } else {
                    double radio = Double.parseDouble(format.get().format(100 - sum));
                    yData.add(radio);
                }
            } else {
                double radio = Double.parseDouble(format.get().format(size * 100.0 / num));
                sum += radio;
                yData.add(radio);
            }
        }
        res.putOnce("status", "ok");
        res.putOnce("yData", yData);
        return res;
    }

    /**
     * Null bounds default to the epoch and the current time. Returns the first page of 10 rows
     * from the traffic query, each an address and a byte count, as two aligned arrays.
     */
    @Override
    public JSON getIPTraffic(Long startTime, Long endTime) {
        JSONObject res = new JSONObject();
        JSONArray xIP = new JSONArray();
        JSONArray yBytes = new JSONArray();
        startTime = startTime == null ? 0 : startTime;
        endTime = endTime == null ? new Date().getTime() : endTime;
        Page<Object> resultSet = trafficDao.getIPTraffic(new Date(startTime), new Date(endTime), PageRequest.of(0, 10));
        for (Iterator<Object> iterator = resultSet.iterator(); iterator.hasNext(); ) {
            Object[] obj = (Object[]) iterator.next();
            xIP.add(obj[0].toString());
            yBytes.add(Long.parseLong(obj[1].toString()));
        }
        res.putOnce("xIP", xIP);
        res.putOnce("yBytes", yBytes);
        return res;
    }

    /**
     * Runs two ranking queries over the same window, each limited to its first 10 rows. It returns
     * referrer names with counts and service names with counts as aligned arrays; null bounds
     * default to the epoch and the current time.
     */
    @Override
    public JSON getReferenceNum(Long startTime, Long endTime) {
        JSONObject res = new JSONObject();
        JSONArray referrence = new JSONArray();
        JSONArray referrenceNum = new JSONArray();
        JSONArray service = new JSONArray();
        JSONArray serviceNum = new JSONArray();
        startTime = startTime == null ? 0 : startTime;
        endTime = endTime == null ? new Date().getTime() : endTime;
        Page<Object> referrenceSet = referrenceDao.getReferenceNum(new Date(startTime), new Date(endTime), PageRequest.ofSize(10));
        for (Iterator<Object> referrenceIterator = referrenceSet.iterator(); referrenceIterator.hasNext(); ) {
            Object[] obj = (Object[]) referrenceIterator.next();
            referrence.add(obj[0].toString());
            referrenceNum.add(Long.parseLong(obj[1].toString()));
        }
        Page<Object> serviceSet = referrenceDao.getServiceNum(new Date(startTime), new Date(endTime), PageRequest.ofSize(10));
        for (Iterator<Object> serviceIterator = serviceSet.iterator(); serviceIterator.hasNext(); ) {
            Object[] obj = (Object[]) serviceIterator.next();
            service.add(obj[0].toString());
            serviceNum.add(Long.parseLong(obj[1].toString()));
        }
        res.putOnce("referrence", referrence);
        res.putOnce("referrenceNum", referrenceNum);
        res.putOnce("service", service);
        res.putOnce("serviceNum", serviceNum);
        return res;
    }

    /**
     * Collects three first-10-row rankings over the window: browser with version and count,
     * operating system with count, and platform with count.
     */
    @Override
    public JSON getClientNum(Long start, Long end) {
        JSONObject res = new JSONObject();
        start = start == null ? 0 : start;
        end = end == null ? new Date().getTime() : end;
        JSONArray browser = new JSONArray();
        JSONArray browserVersion = new JSONArray();
        JSONArray browserNum = new JSONArray();
        Page<Object> browserNumSet = clientDao.getClient(new Date(start), new Date(end), PageRequest.ofSize(10));
        for (Iterator<Object> iterator = browserNumSet.iterator(); iterator.hasNext(); ) {
            Object[] obj = (Object[]) iterator.next();
            // String.valueOf turns a null browser or version into the text "null" rather than
            // throwing, unlike the toString calls used for the OS and platform names.
            browser.add(String.valueOf(obj[0]));
            browserVersion.add(String.valueOf(obj[1]));
            browserNum.add(Long.parseLong(String.valueOf(obj[2])));
        }
        JSONArray OS = new JSONArray();
        JSONArray OSNum = new JSONArray();
        Page<Object> OSNumSet = clientDao.getOSNum(new Date(start), new Date(end), PageRequest.ofSize(10));
        for (Object o : OSNumSet) {
            Object[] obj = (Object[]) o;
            OS.add(obj[0].toString());
            OSNum.add(Long.parseLong(obj[1].toString()));
        }
        JSONArray platform = new JSONArray();
        JSONArray platformNum = new JSONArray();
        Page<Object> platformNumSet = clientDao.getPlatformNum(new Date(start), new Date(end), PageRequest.ofSize(10));
        for (Iterator<Object> platIterator = platformNumSet.iterator(); platIterator.hasNext(); ) {
            Object[] obj = (Object[]) platIterator.next();
            platform.add(obj[0].toString());
            platformNum.add(Long.parseLong(obj[1].toString()));
        }
        res.putOnce("browser", browser);
        res.putOnce("browserVersion", browserVersion);
        res.putOnce("browserNum", browserNum);
        res.putOnce("OS", OS);
        res.putOnce("OSNum", OSNum);
        res.putOnce("platform", platform);
        res.putOnce("platformNum", platformNum);
        return res;
    }

    @Override
    public int deleteLogsByServiceName(String serviceName) {
        return logsDao.deleteLogsByServiceName(serviceName);
    }

    /**
     * The stats query filters by creation time only when both bounds are given. The traffic query
     * below substitutes the epoch and the current time for missing bounds, so the two sheets can
     * cover different windows.
     */
    @Override
    public Workbook logStatsDownload(Long startTime, Long endTime) {
        Date start = startTime == null ? null : new Date(startTime);
        Date end = endTime == null ? null : new Date(endTime);
        List<ServiceLogsStats> logs = getServiceStats(null, null, start, end);
        Workbook wb = new XSSFWorkbook();
        //设置SHEET-style
        Map<String, CellStyle> styles = createStyles(wb);
        // Sheets appear in the order of these export calls, so the detail sheet is the first tab.
        exportLogsDetail(logs, wb, styles);
        Map<String, List<Integer>> serviceMap = new HashMap<>();
        List<Integer> radioStatsList = new ArrayList<>(Collections.nCopies(7, 0));
        List<Integer> timeStatsList = new ArrayList<>(Collections.nCopies(3, 0));
        for (int j = 0; j < logs.size(); j++) {
            ServiceLogsStats log = logs.get(j);
            String serviceType = log.getServiceType();
            Integer statusType = log.getServiceStatusType();
            Long requestSum = log.getRequestSum();
            // For each type, index 0 counts all services, index 1 those with status 1, index 3
            // those with status 9, and index 2 every other status.
            List<Integer> list = serviceMap.computeIfAbsent(serviceType,
                    k -> new ArrayList<>(Collections.nCopies(4, 0)));
            list.set(0, list.get(0) + 1);
            if (statusType == 1) {
                list.set(1, list.get(1) + 1);
            } else if (statusType == 9) {
                list.set(3, list.get(3) + 1);
            } else {
                list.set(2, list.get(2) + 1);
            }
            // Only services with requests feed the ratio and time buckets. The ratio edges match
            // getServiceStatsRadio, and the average response time splits into below 0.4, below
            // 0.8, and the rest.
            if (requestSum > 0) {
                Double radio = log.getRequestSuccessRadio();
                Double responseAvgTime = log.getResponseAvgTime();
                if (radio == 0.0) {
                    radioStatsList.set(0, radioStatsList.get(0) + 1);
                } else if (radio <= 0.2) {
                    radioStatsList.set(1, radioStatsList.get(1) + 1);
                } else if (radio <= 0.4) {
                    radioStatsList.set(2, radioStatsList.get(2) + 1);
                } else if (radio <= 0.6) {
                    radioStatsList.set(3, radioStatsList.get(3) + 1);
                } else if (radio <= 0.8) {
                    radioStatsList.set(4, radioStatsList.get(4) + 1);
                } else if (radio < 1) {
                    radioStatsList.set(5, radioStatsList.get(5) + 1);
                } else {
                    radioStatsList.set(6, radioStatsList.get(6) + 1);
                }
                if (responseAvgTime < 0.4) {
                    timeStatsList.set(0, timeStatsList.get(0) + 1);
                } else if (responseAvgTime < 0.8) {
                    timeStatsList.set(1, timeStatsList.get(1) + 1);
                } else {
                    timeStatsList.set(2, timeStatsList.get(2) + 1);
                }
            }
        }
        exportStatusStats(serviceMap, wb, styles);
        startTime = startTime == null ? 0 : startTime;
        endTime = endTime == null ? new Date().getTime() : endTime;
        // The traffic rows go to the sheet unchanged; exportTrafficStats reads each one as an
        // address and a byte count.
        Page<Object> resultSet = trafficDao.getIPTraffic(new Date(startTime), new Date(endTime), PageRequest.of(0, 10));
        exportTrafficStats(resultSet.getContent(), wb, styles);
        exportRespStats(radioStatsList, timeStatsList, wb, styles);
        return wb;
    }

    /**
     * Lays out two tables side by side on one sheet, with column D left empty: response-time
     * buckets in columns A to C (three rows) and success-ratio buckets in columns E to G (seven
     * rows). Each share cell holds a formula dividing a count by its column total, shown as a
     * percentage through the "number" style.
     */
    private void exportRespStats(List<Integer> radioStatsList, List<Integer> timeStatsList, Workbook wb,
                                 Map<String, CellStyle> styles) {
        Sheet sheet = wb.createSheet("响应统计");
        sheet.setColumnWidth(0, 18 * 256);
        sheet.setColumnWidth(1, 18 * 256);
        sheet.setColumnWidth(2, 18 * 256);
        sheet.setColumnWidth(4, 18 * 256);
        sheet.setColumnWidth(5, 18 * 256);
        sheet.setColumnWidth(6, 18 * 256);
        Row titleRow = sheet.createRow(0);
        titleRow.createCell(0).setCellStyle(styles.get("title"));
        titleRow.createCell(1).setCellStyle(styles.get("title"));
        titleRow.createCell(2).setCellStyle(styles.get("title"));
        titleRow.createCell(4).setCellStyle(styles.get("title"));
        titleRow.createCell(5).setCellStyle(styles.get("title"));
        titleRow.createCell(6).setCellStyle(styles.get("title"));
        titleRow.getCell(0).setCellValue("平均响应时长");
        titleRow.getCell(1).setCellValue("服务数量");
        titleRow.getCell(2).setCellValue("数量占比");
        titleRow.getCell(4).setCellValue("访问成功率");
        titleRow.getCell(5).setCellValue("服务数量");
        titleRow.getCell(6).setCellValue("数量占比");
        // This loop must run first because it creates rows 1 to 7. The time loop and the label
        // lines below fetch those rows with getRow, which works only when the ratio list has seven
        // entries.
        for (int i = 0; i < radioStatsList.size(); i++) {
            int rowIndex = i + 1;
            Row row = sheet.createRow(rowIndex);
            row.createCell(4).setCellStyle(styles.get("item"));
            row.createCell(5).setCellStyle(styles.get("item"));
            row.createCell(6).setCellStyle(styles.get("number"));
            row.getCell(5).setCellValue(radioStatsList.get(i));
            // For i = 0 the row index is 1, the spreadsheet row is 2, and the formula is
            // F2/SUM(F2:F8).
            String formular = "F" + (rowIndex + 1) + "/SUM(F2:F8)";
            row.getCell(6).setCellFormula(formular);
        }
        for (int i = 0; i < timeStatsList.size(); i++) {
            int rowIndex = i + 1;
            Row row = sheet.getRow(rowIndex);
            row.createCell(0).setCellStyle(styles.get("item"));
            row.createCell(1).setCellStyle(styles.get("item"));
            row.createCell(2).setCellStyle(styles.get("number"));
            row.getCell(1).setCellValue(timeStatsList.get(i));
            String formular = "B" + (rowIndex + 1) + "/SUM(B2:B4)";
            row.getCell(2).setCellFormula(formular);
        }
        // Bucket labels follow the index order of the lists built in logStatsDownload.
        Row row1 = sheet.getRow(1);
        row1.getCell(0).setCellValue("<0.4s");
        row1.getCell(4).setCellValue("0%");
        Row row2 = sheet.getRow(2);
        row2.getCell(0).setCellValue("0.4-0.8s");
        row2.getCell(4).setCellValue("0%-20%");
        Row row3 = sheet.getRow(3);
        row3.getCell(0).setCellValue(">0.8s");
        row3.getCell(4).setCellValue("20%-40%");
        Row row4 = sheet.getRow(4);
        row4.getCell(4).setCellValue("40%-60%");
        Row row5 = sheet.getRow(5);
        row5.getCell(4).setCellValue("60%-80%");
        Row row6 = sheet.getRow(6);
        row6.getCell(4).setCellValue("80%-100%");
        Row row7 = sheet.getRow(7);
        row7.getCell(4).setCellValue("100%");
        // The time total goes on row index 5, one blank row below the three time buckets. The
        // ratio total goes on row index 10, below the seven ratio buckets.
        Row totalRow = sheet.getRow(5);
        totalRow.createCell(0).setCellStyle(styles.get("total"));
        totalRow.getCell(0).setCellValue("合计：");
        totalRow.createCell(1).setCellFormula("SUM(B2:B4)");
        Row totalRow2 = sheet.createRow(10);
        totalRow2.createCell(4).setCellStyle(styles.get("total"));
        totalRow2.getCell(4).setCellValue("合计：");
        totalRow2.createCell(5).setCellFormula("SUM(F2:F8)");
    }

    /**
     * Writes one row per traffic entry, numbered from 1 below the header. A width of 18 * 256
     * means 18 characters, because POI measures column width in units of 1/256 of a character.
     */
    private void exportTrafficStats(List<Object> traffics, Workbook wb, Map<String, CellStyle> styles) {
        Sheet sheet = wb.createSheet("IP流量统计（top10）");
        int cellSize = 3;
        for (int i = 0; i < cellSize; i++) {
            sheet.setColumnWidth(i, 18 * 256);
        }
        Row titleRow = sheet.createRow(0);
        for (int i = 0; i < cellSize; i++) {
            titleRow.createCell(i).setCellStyle(styles.get("title"));
        }
        titleRow.getCell(0).setCellValue("序号");
        titleRow.getCell(1).setCellValue("IP地址");
        titleRow.getCell(2).setCellValue("访问流量（byte）");
        for (int j = 0; j < traffics.size(); j++) {
            Object[] obj = (Object[]) traffics.get(j);
            int index = j + 1;
            Row itemRow = sheet.createRow(index);
            for (int i = 0; i < cellSize; i++) {
                itemRow.createCell(i).setCellStyle(styles.get("item"));
            }
            itemRow.getCell(0).setCellValue(index);
            itemRow.getCell(1).setCellValue(obj[0].toString());
            itemRow.getCell(2).setCellValue(Long.parseLong(obj[1].toString()));
        }
    }

    /**
     * Fills two sheets in one pass from the same per-type counters, so each type gets the same row
     * number on both. The publish sheet gets the total count, and the status sheet gets the counts
     * for status 1, other statuses, and status 9. Row order follows HashMap iteration.
     */
    private void exportStatusStats(Map<String, List<Integer>> serviceMap, Workbook wb, Map<String, CellStyle> styles) {
        Sheet publishSheet = wb.createSheet("发布统计");
        Sheet statusSheet = wb.createSheet("运行统计");
        Row publishTitleRow = publishSheet.createRow(0);
        int cellSize = 3;
        for (int i = 0; i < cellSize; i++) {
            publishSheet.setColumnWidth(i, 18 * 256);
            publishTitleRow.createCell(i).setCellStyle(styles.get("title"));
        }
        publishTitleRow.getCell(0).setCellValue("序号");
        publishTitleRow.getCell(1).setCellValue("服务类型");
        publishTitleRow.getCell(2).setCellValue("服务数量");
        Row statusTitleRow = statusSheet.createRow(0);
        cellSize = 5;
        for (int i = 0; i < cellSize; i++) {
            statusSheet.setColumnWidth(i, 18 * 256);
            statusTitleRow.createCell(i).setCellStyle(styles.get("title"));
        }
        statusTitleRow.getCell(0).setCellValue("序号");
        statusTitleRow.getCell(1).setCellValue("服务类型");
        statusTitleRow.getCell(2).setCellValue("运行");
        statusTitleRow.getCell(3).setCellValue("停止");
        statusTitleRow.getCell(4).setCellValue("异常");
        int rowIndex = 0;
        for (Iterator<String> it = serviceMap.keySet().iterator(); it.hasNext(); ) {
            rowIndex++;
            String serviceType = it.next();
            List<Integer> list = serviceMap.get(serviceType);
            Row publishRow = publishSheet.createRow(rowIndex);
            Row statusRow = statusSheet.createRow(rowIndex);
            cellSize = 3;
            for (int i = 0; i < cellSize; i++) {
                publishRow.createCell(i).setCellStyle(styles.get("item"));
            }
            publishRow.getCell(0).setCellValue(rowIndex);
            publishRow.getCell(1).setCellValue(serviceType);
            publishRow.getCell(2).setCellValue(list.get(0));
            cellSize = 5;
            for (int i = 0; i < cellSize; i++) {
                statusRow.createCell(i).setCellStyle(styles.get("item"));
            }
            statusRow.getCell(0).setCellValue(rowIndex);
            statusRow.getCell(1).setCellValue(serviceType);
            statusRow.getCell(2).setCellValue(list.get(1));
            statusRow.getCell(3).setCellValue(list.get(2));
            statusRow.getCell(4).setCellValue(list.get(3));
        }
        // Totals sit one blank row below the last type. Example: with three types, the data rows
        // are spreadsheet rows 2 to 4, the total is on row 6, and the formula is SUM(C2:C4).
        Row publishTotalRow = publishSheet.createRow(rowIndex + 2);
        publishTotalRow.createCell(1).setCellStyle(styles.get("total"));
        publishTotalRow.getCell(1).setCellValue("合计：");
        publishTotalRow.createCell(2).setCellFormula("SUM(C2:C" + (rowIndex + 1) + ")");
        Row statusTotalRow = statusSheet.createRow(rowIndex + 2);
        statusTotalRow.createCell(1).setCellStyle(styles.get("total"));
        statusTotalRow.getCell(1).setCellValue("合计：");
        statusTotalRow.createCell(2).setCellFormula("SUM(C2:C" + (rowIndex + 1) + ")");
        statusTotalRow.createCell(3).setCellFormula("SUM(D2:D" + (rowIndex + 1) + ")");
        statusTotalRow.createCell(4).setCellFormula("SUM(E2:E" + (rowIndex + 1) + ")");
    }

    /**
     * Writes one row per summary row, in query order. The success ratio is multiplied by 100 to
     * match the percent header, and the creation time uses the shared yyyy-MM-dd HH:mm:ss
     * formatter.
     */
    private void exportLogsDetail(List<ServiceLogsStats> logs, Workbook wb, Map<String, CellStyle> styles) {
        Sheet sheet = wb.createSheet("日志详情");
        int cellSize = 9;
        for (int i = 0; i < cellSize; i++) {
            sheet.setColumnWidth(i, 18 * 256);
        }
        Row titleRow = sheet.createRow(0);
        for (int i = 0; i < cellSize; i++) {
            titleRow.createCell(i).setCellStyle(styles.get("title"));
        }
        titleRow.getCell(0).setCellValue("序号");
        titleRow.getCell(1).setCellValue("服务名称");
        titleRow.getCell(2).setCellValue("服务状态");
        titleRow.getCell(3).setCellValue("服务类型");
        titleRow.getCell(4).setCellValue("访问总数");
        titleRow.getCell(5).setCellValue("访问成功率（%）");
        titleRow.getCell(6).setCellValue("平均响应时间（s）");
        titleRow.getCell(7).setCellValue("访问流量（byte）");
        titleRow.getCell(8).setCellValue("服务创建时间");
        for (int j = 0; j < logs.size(); j++) {
            ServiceLogsStats log = logs.get(j);
            int index = j + 1;
            Row itemRow = sheet.createRow(index);
            for (int i = 0; i < cellSize; i++) {
                itemRow.createCell(i).setCellStyle(styles.get("item"));
            }
            itemRow.getCell(0).setCellValue(index);
            itemRow.getCell(1).setCellValue(log.getServiceName());
            itemRow.getCell(2).setCellValue(ServiceStatus.getServiceStatus2(log.getServiceStatusType()));
            itemRow.getCell(3).setCellValue(log.getServiceType());
            itemRow.getCell(4).setCellValue(log.getRequestSum());
            itemRow.getCell(5).setCellValue(log.getRequestSuccessRadio() * 100);
            itemRow.getCell(6).setCellValue(log.getResponseAvgTime());
            itemRow.getCell(7).setCellValue(log.getResponseBytes());
            itemRow.getCell(8).setCellValue(finalDateFormat.format(log.getCreateTime()));
        }
    }

    /**
     * create a library of cell styles
     */
    private Map<String, CellStyle> createStyles(Workbook wb) {
        // The export methods look up four styles under fixed keys: title, item, total and number.
        // Title uses a 14-point red font on a sky-blue fill, item and total share an 11-point
        // font, and total has no borders.
        Map<String, CellStyle> styles = new HashMap<>();
        Font titleFont = wb.createFont();
        titleFont.setFontHeightInPoints((short) 14);
        titleFont.setFontName("宋体");
        titleFont.setColor(IndexedColors.RED.getIndex());
        CellStyle style = wb.createCellStyle();
        style.setFont(titleFont);
        style.setAlignment(HorizontalAlignment.CENTER);// 水平居中
        style.setVerticalAlignment(VerticalAlignment.CENTER);//上下居中
        style.setFillForegroundColor(IndexedColors.SKY_BLUE.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        styles.put("title", style);
        Font itemFont = wb.createFont();
        itemFont.setFontHeightInPoints((short) 11);
        itemFont.setFontName("宋体");
        style = wb.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);// 水平居中
        style.setVerticalAlignment(VerticalAlignment.CENTER);//上下居中
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setFont(itemFont);
        styles.put("item", style);
        style = wb.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);// 水平居中
        style.setVerticalAlignment(VerticalAlignment.CENTER);//上下居中
        style.setFont(itemFont);
        styles.put("total", style);
        style = wb.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);// 左对齐
        style.setVerticalAlignment(VerticalAlignment.CENTER);//上下居中
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        // The 0.00% format shows a fraction such as 0.25 as 25.00%, which suits the ratio formulas
        // on the response sheet.
        style.setDataFormat(wb.createDataFormat().getFormat("0.00%"));
        styles.put("number", style);
        return styles;
    }

    public static void main(String[] args) {
        String s =
                "POLYGON((101.59881500036862%2037.602542161936746%2C101.59603939840468%2037.584803185761174%2C101.62486434270845%2037.586915158860776%2C101.61065581379056%2037.60154657504199%2C101.59881500036862%2037.602542161936746))";
        System.out.println(s.replaceAll("%20", " ").replaceAll("%2C", ","));
    }
}
