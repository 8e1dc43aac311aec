package com.garralin.ime.log.service;

import cn.hutool.json.JSON;

import com.garralin.ime.core.entity.ServiceLogsOverview;
import com.garralin.ime.core.entity.ServiceLogsStats;

import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Contract for querying and maintaining service call logs. Time ranges come in two forms:
 * getServiceStats and getServiceStatsRadio take Date values, while the RT, traffic, reference,
 * client and download methods take Long timestamps. Of these, only logStatsDownload documents its
 * bounds as milliseconds. Several methods return untyped hutool JSON, whose shape is described
 * only in that method's comment, so a change to the keys there is a change to the contract.
 */
public interface IServiceLogService {

    /**
     * 根据类型获取服务日志
     * @param type 类型
     * @return
     */
    public List<ServiceLogsStats> getServiceLogsByType(String type);

    /**
     * 根据服务资源名称获取 当日统计数据
     * @param serviceName 服务资源名字
     * @return
     */
    public ServiceLogsStats getServiceLogByName(String serviceName);

    /**
     * 获取所有服务类型的概览信息
     * @return
     */
    public ServiceLogsOverview getServiceOverviewInfo();

    /**
     * 根据条件获取资源调用次数
     * @param serviceName 服务名称
     * @param statusType 服务状态
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return
     */
    public List<ServiceLogsStats> getServiceStats(String serviceName, Integer statusType, Date startTime, Date endTime);

    /**
     * 获取统计分类信息
     * @param legend 统计项: time、bytes 或 radio
     * @param lowRange 低值上限
     * @param highRange 高值下限
     * @return {
        "range": {
            "max": "",
            "min": ""
        },
        "class": {
            "size": "",
            "list": [-, -]
        }
     }
     */
    public JSON getServiceStatsClassify(String legend, Float lowRange, Float highRange);

    /**
     * 根据条件获取资源调用次数(圆饼)
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return [
     *     {
     *         name: String,
     *         value: Int
     *     }, ...
     * ]
     */
    public JSON getServiceStatsRadio(Date startTime, Date endTime);

    /**
     * 根据条件获取资源调用次数(降序) topn
     * @param sortInfo 排序字段
     * @param num 前n项
     * @return
     */
    public List<ServiceLogsStats> getServiceStatsSort(String sortInfo, Integer num);

    /**
     * 返回某个服务的相关信息
     * @param serviceName 服务名称
     * @return
     */
    public JSON getServiceStatsDetail(String serviceName);

    /**
     * 获取服务调用的 QPS 信息
     * @param serviceName 服务名称
     * @param interval 时间间隔
     * @return
     */
    public JSON getServiceStatsQPS(String serviceName, Integer interval);

    /**
     * 返回最大 Response Time 和 最小 Response Time
     * @param serviceName 服务名称
     * @param timeBegin 起始时间戳
     * @param timeEnd 结束时间戳
     * @return
     */
    public JSON getServiceStatsRT(String serviceName, Long timeBegin, Long timeEnd);

    /**
     * 获取IP数据流量
     * @param timeBegin
     * @param timeEnd
     * @return
     */
    public JSON getIPTraffic(Long timeBegin, Long timeEnd);


    /**
     * 根据资源名称删除服务日志
     * @param serviceName 服务名称
     * @return
     */
    public int deleteLogsByServiceName(String serviceName);


    /**
     * 服务调用统计下载
     * @param timeBegin 起始时间戳，毫秒
     * @param timeEnd 结束时间戳，毫秒
     * @return
     */
    public Workbook logStatsDownload(Long timeBegin, Long timeEnd);


    /**
     * 获取时间段内的引用次数
     * @param timeBegin 起始时间戳
     * @param timeEnd 结束时间戳
     */
    public JSON getReferenceNum(Long timeBegin, Long timeEnd);

    /**
     * 获取时间段内的客户端数量
     * @param timeBegin 起始时间戳
     * @param timeEnd 结束时间戳
     */
    public JSON getClientNum(Long timeBegin, Long timeEnd);

}
