/*
 * Feeds hand-written access-log lines to AccessLogHandler and checks the statistics the
 * /rest/admin/log/ routes derive from them. Before the first test, four services are stored and
 * one shared file is collected; static fields keep that state, so every test reads the same rows.
 * collect() waits for a safe moment, writes the file named for the minute two minutes back and
 * calls doWork directly. Times are counted from the start of that collection, and queries use
 * windows of an hour either side. One test deletes log_d's rows and another collects extra lines
 * for log_e and log_f, so the overall request total is checked only as a lower bound.
 */
package com.garralin.ime.log;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.garralin.ime.core.dao.ServiceLogsRepository;
import com.garralin.ime.core.entity.Service;
import com.garralin.ime.core.entity.ServiceLogs;
import com.garralin.ime.core.entity.ServiceStreet;
import com.garralin.ime.core.entity.ServiceTile;
import com.garralin.ime.core.service.IServiceMetaService;
import com.garralin.ime.log.component.AccessLogHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A minute's access-log file becomes statistics rows and is deleted; the admin routes read them
 */
@SpringBootTest
@AutoConfigureMockMvc
class AccessLogStatsTest {

    private static final String A = "/rest/admin/log/";
    private static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    private static final String FIREFOX = "Mozilla/5.0 (X11; Linux x86_64; rv:109.0) Gecko/20100101 Firefox/115.0";
    private static final long HOUR = 3600_000L;
    /**
     * Static because JUnit makes a new instance for each test; collected marks that the shared
     * collection has run, and last is the most recent file written.
     */
    private static File collected, last;
    /**
     * Start time of the shared collection; create times and every query window are measured from
     * it.
     */
    private static long from;

    @Resource
    private MockMvc mvc;
    @Resource
    private AccessLogHandler handler;
    @Resource
    private IServiceMetaService metaService;
    @Resource
    private ServiceLogsRepository logsDao;

    /** log_a: 3 requests (one 404), log_b: 2 (one 400), log_c: 1, log_d (street, published yesterday): 1; 127.0.0.3 skipped */
    @BeforeEach
    void collectOnce() throws Exception {
        if (collected != null) return;
        from = System.currentTimeMillis();
        for (String name : new String[]{"log_a", "log_b", "log_c", "log_d"}) {
            // log_d is a street service created a day back, outside the hour windows used below,
            // and the stats check expects it absent; the rest are tile services created now.
            Service s = name.equals("log_d") ? new ServiceStreet() : new ServiceTile();
            s.setName(name);
            s.setStatus(1);
            s.setCreateTime(new Date(name.equals("log_d") ? from - 24 * HOUR : from));
            metaService.saveService(s);
        }
        collected = collect(line("127.0.0.1", "log_a/annotation/data?level=0", 200, "100", 300, "http://example.org/a.html", CHROME),
                line("127.0.0.1", "log_a/annotation/data?level=0", 200, "100", 500, "-", CHROME),
                line("127.0.0.2", "log_a/annotation/tile", 404, "-", 100, "-", FIREFOX),
                line("127.0.0.2", "log_b/annotation/data", 400, "50", 100, "-", FIREFOX),
                line("127.0.0.2", "log_b/annotation/data", 200, "50", 900, "-", FIREFOX),
                line("127.0.0.2", "log_c/annotation/data", 200, "10", 1200, "-", FIREFOX),
                line("127.0.0.2", "log_d/annotation/data", 200, "10", 10, "-", FIREFOX),
                line("127.0.0.3", "admin/log/detail?serviceName=log_a", 200, "9", 1, "-", CHROME),
                line("127.0.0.3", "log_a", 200, "9", 1, "-", CHROME),
                line("127.0.0.3", "log_a/database/x", 200, "9", 1, "-", CHROME),
                line("127.0.0.3", "/ime-cloud/static/x", 200, "9", 1, "-", CHROME));
    }

    @Test
    void collectsTheMinuteFileIntoRowsAndDeletesIt() throws Exception {
        assertFalse(collected.exists());
        mvc.perform(get(A + "detail").param("serviceName", "log_a"))
                .andExpect(jsonPath("$.result.serviceType").value("annotation"))
                .andExpect(jsonPath("$.result.concurrSum").value("3"))
                .andExpect(jsonPath("$.result.avgResTime").value("300.0ms"));
        // 管理接口与非服务地址不计
        mvc.perform(get(A + "traffic").param("timeBegin", "" + (from - HOUR)))
                .andExpect(jsonPath("$.result.xIP[0]").value("127.0.0.1"))
                .andExpect(jsonPath("$.result.yBytes[0]").value(200))
                .andExpect(jsonPath("$.result.xIP", not(hasItem("127.0.0.3"))));
    }

    @Test
    void readsTheStatistics() throws Exception {
        String begin = "" + (from - HOUR), end = "" + (from + HOUR);
        String start = fmt("yyyy-MM-dd HH:mm:ss", from - HOUR), stop = fmt("yyyy-MM-dd HH:mm:ss", from + HOUR);
        // The 404 counts among log_a's successes here, which gives ratio 1.0 and an average over
        // all three lines; with ignore404 off, the last test shows the same kind of line counted
        // as a failure.
        mvc.perform(get(A + "type").param("type", "tile"))
                .andExpect(jsonPath("$.result[?(@.serviceName=='log_a')].requestSum").value(3))
                .andExpect(jsonPath("$.result[?(@.serviceName=='log_a')].requestSuccessRadio").value(1.0));
        // log_b has one 400 in two lines, giving a 0.5 success ratio. Its 100 + 900 = 1000 ms, the
        // value the rt series shows, is 0.5 s per request, and 50 + 50 = 100 bytes.
        mvc.perform(get(A + "name").param("serviceName", "log_b"))
                .andExpect(jsonPath("$.result.requestSum").value(2))
                .andExpect(jsonPath("$.result.requestSuccessRadio").value(0.5))
                .andExpect(jsonPath("$.result.responseAvgTime").value(0.5))
                .andExpect(jsonPath("$.result.responseBytes").value(100));
        mvc.perform(get(A + "stats").param("statusType", "1").param("startTime", start).param("endTime", stop))
                .andExpect(jsonPath("$.result[*].serviceName", hasItem("log_c")))
                .andExpect(jsonPath("$.result[*].serviceName", not(hasItem("log_d"))));
        // log_a has the most requests, 3, against log_b's 2 and one for each other service.
        mvc.perform(get(A + "sort").param("sortInfo", "requestSum").param("num", "1"))
                .andExpect(jsonPath("$.result[0].serviceName").value("log_a"));
        // log_a 3 + log_b 2 + log_c 1 + log_d 1 = 7 before log_d's rows are deleted and 6 after,
        // so a lower bound of 6 holds in any test order.
        mvc.perform(get(A + "overview")).andExpect(jsonPath("$.result.requestSum", greaterThanOrEqualTo(6)));
        // 份额四舍五入后由最后一项补足 100: 33.3 + 33.3 + 33.4
        JSONObject c = JSONUtil.parseObj(mvc.perform(get(A + "classify").param("legend", "time").param("lowRange", "0.4")
                .param("highRange", "0.8")).andReturn().getResponse().getContentAsString()).getJSONObject("result");
        // log_a averages 0.3 s (below 0.4), log_b 0.5 s (between 0.4 and 0.8) and log_c 1.2 s
        // (above): one of the three tile services falls in each band.
        int i = c.getJSONArray("category").indexOf("tile");
        assertEquals(Arrays.asList(33.3, 33.3, 33.4, 0.0), Arrays.asList(c.getJSONArray("lowData").getDouble(i),
                c.getJSONArray("midData").getDouble(i), c.getJSONArray("highData").getDouble(i), c.getJSONArray("nullData").getDouble(i)));
        // log_b 0.5, log_a 与 log_c 1.0: 33.3 + 66.7
        mvc.perform(get(A + "radio").param("startTime", start).param("endTime", stop))
                .andExpect(jsonPath("$.result.yData", contains(0.0, 0.0, 0.0, 33.3, 0.0, 0.0, 66.7)));
        mvc.perform(get(A + "qps").param("serviceName", "log_a").param("type", "1"))
                .andExpect(jsonPath("$.result.xTime.length()").value(48))
                .andExpect(jsonPath("$.result.yData[47]").value(300.0));
        // Both daily forms end at today's date with log_a's three requests on it.
        for (String type : new String[]{"2", "3"}) {
            mvc.perform(get(A + "qps").param("serviceName", "log_a").param("type", type))
                    .andExpect(jsonPath("$.result.xTime[-1:]").value(fmt("yyyy-MM-dd", System.currentTimeMillis())))
                    .andExpect(jsonPath("$.result.yData[-1:]").value(3));
        }
        mvc.perform(get(A + "rt").param("serviceName", "log_b").param("timeBegin", begin).param("timeEnd", end))
                .andExpect(jsonPath("$.result.yData", hasItem(1000.0)));
        // Only log_a's first line carries a referer; service and serviceNum list log_a first with
        // its 3 requests.
        mvc.perform(get(A + "reference").param("timeBegin", begin).param("timeEnd", end))
                .andExpect(jsonPath("$.result.referrence", hasItem("http://example.org/a.html")))
                .andExpect(jsonPath("$.result.service[0]").value("log_a"))
                .andExpect(jsonPath("$.result.serviceNum[0]").value(3));
        // FIREFOX is on five counted lines (log_a's 404, both log_b lines, log_c and log_d) and
        // CHROME on two, so Firefox leads; the Linux platform comes from the FIREFOX agent.
        mvc.perform(get(A + "client").param("timeBegin", begin).param("timeEnd", end))
                .andExpect(jsonPath("$.result.browser[0]").value("Firefox"))
                .andExpect(jsonPath("$.result.browserNum[0]").value(5))
                .andExpect(jsonPath("$.result.browser", hasItem("Chrome")))
                .andExpect(jsonPath("$.result.platform", hasItem("Linux")));
    }

    @Test
    void deletesOneServicesLogs() throws Exception {
        // The result is the number of rows removed: log_d has its one minute row, and other
        // services' rows stay.
        mvc.perform(delete(A + "log_d")).andExpect(jsonPath("$.result").value(1));
        mvc.perform(get(A + "name").param("serviceName", "log_d")).andExpect(jsonPath("$.result.requestSum").value(0));
        mvc.perform(get(A + "name").param("serviceName", "log_c")).andExpect(jsonPath("$.result.requestSum").value(1));
    }

    @Test
    void downloadsTheWorkbook() throws Exception {
        byte[] xlsx = mvc.perform(get(A + "download")).andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            assertEquals(5, wb.getNumberOfSheets());
            Sheet detail = wb.getSheet("日志详情");
            boolean found = false;
            // Row 0 holds headers, so the search starts at row 1; column 1 is the service name,
            // and log_b's row must show its 2 requests in column 4.
            for (int i = 1; i <= detail.getLastRowNum(); i++) {
                if ("log_b".equals(detail.getRow(i).getCell(1).getStringCellValue())) {
                    assertEquals(2, detail.getRow(i).getCell(4).getNumericCellValue());
                    assertEquals(50, detail.getRow(i).getCell(5).getNumericCellValue());
                    found = true;
                }
            }
            assertTrue(found);
            assertEquals("127.0.0.1", wb.getSheet("IP流量统计（top10）").getRow(1).getCell(1).getStringCellValue());
            assertTrue(wb.getSheet("发布统计").getRow(1) != null && wb.getSheet("运行统计").getRow(1) != null);
            assertEquals("<0.4s", wb.getSheet("响应统计").getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    void countsA404AsSuccessOnlyWhileIgnoredAndSkipsALineThatDoesNotMatch() throws Exception {
        // The private flag is saved and restored in finally, so later tests keep the normal 404
        // handling even if collect throws.
        Object ignore404 = ReflectionTestUtils.getField(handler, "ignore404");
        ReflectionTestUtils.setField(handler, "ignore404", false);
        try {
            collect(line("127.0.0.4", "log_e/annotation/tile", 404, "-", 1, "-", CHROME));
        } finally {
            ReflectionTestUtils.setField(handler, "ignore404", ignore404);
        }
        // log_e was never stored as a service, yet its row is written and found.
        List<ServiceLogs> rows = logsDao.getServiceLogsByDate("log_e", new Date(from - HOUR), new Date(from + HOUR));
        assertEquals(1, rows.get(0).getResponseFail());
        assertEquals(0, rows.get(0).getResponseSucc());
        // 没有成功响应: 平均响应时间为 0
        mvc.perform(get(A + "detail").param("serviceName", "log_e")).andExpect(jsonPath("$.result.avgResTime").value("0.0ms"));
        // The malformed first line is skipped without stopping the file: the valid line after it
        // still gives log_f one row, and the file is deleted.
        assertFalse(collect("not an access-log line", line("127.0.0.4", "log_f/annotation/data", 200, "1", 1, "-", CHROME)).exists());
        assertEquals(1, logsDao.getServiceLogsByDate("log_f", new Date(from - HOUR), new Date(from + HOUR)).size());
    }

    /** 在 doWork 读取且未跳过的那一分钟(now-2min)写日志文件, 避开整十分钟的定时统计, 然后统计 */
    private File collect(String... lines) throws Exception {
        // START_AT is a static field read by reflection; no collection happens until 61 s after
        // it.
        long startAt = (long) ReflectionTestUtils.getField(AccessLogHandler.class, "START_AT");
        long now;
        // Waits in half-second steps until that point and until the second lies in 5..50, so
        // doWork, called a moment later, computes the same minute. For example, at hh:23:30 the
        // file is named for minute 21, and at hh:23:55 the loop waits until hh:24:05.
        while ((now = System.currentTimeMillis()) < startAt + 61_000 || now / 1000 % 60 < 5 || now / 1000 % 60 > 50) {
            Thread.sleep(500);
        }
        // The path is relative to the working directory; now - 120000 ms gives the minute in the
        // name.
        last = new File("logs/access_log" + fmt(".yyyy-MM-dd-HH-mm", now - 120_000) + ".log");
        FileUtil.writeUtf8Lines(Arrays.asList(lines), last);
        // Runs the collection at once instead of waiting for its schedule, and the file is
        // expected to be deleted by it.
        handler.doWork();
        return last;
    }

    private static String line(String ip, String path, int code, String bytes, int ms, String referer, String agent) {
        // Locale.US keeps the month abbreviation English whatever the default locale; the time is
        // now, which falls inside every query window.
        String time = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US).format(new Date());
        // Common log fields, with the response time in ms between bytes and referer. A path
        // without a leading slash gets /ime-cloud/rest/ in front, so log_a becomes
        // /ime-cloud/rest/log_a, while /ime-cloud/static/x stays as it is.
        return String.format("%s - - [%s] \"GET %s HTTP/1.1\" %d %s %d \"%s\" \"%s\"", ip, time,
                path.startsWith("/") ? path : "/ime-cloud/rest/" + path, code, bytes, ms, referer, agent);
    }

    private static String fmt(String pattern, long time) {
        // Uses the default time zone, as the log lines and file names do.
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
