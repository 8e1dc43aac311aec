/*
 * Runs route planning through a native library reached via JNA. initWithData loads the road
 * network and sets a shared flag, and it must succeed before routePlan, which otherwise throws.
 * routePlan packs waypoints into native memory and calls Routing. It then converts the returned
 * linked list of native result structures into RouteResult objects and frees that native list.
 */
package com.garralin.ime.route.service.impl;

import com.garralin.ime.route.domain.RouteParam;
import com.garralin.ime.route.domain.RouteResult;
import com.garralin.ime.route.domain.RouteStep;
import com.garralin.ime.route.exceptions.RoutePlanException;
import com.garralin.ime.route.jna.JnaInvoke;
import com.garralin.ime.route.jna.RouteResultStructure;
import com.garralin.ime.route.jna.RouteStepStructure;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于本地路径规划库的算路实现
 */
public class RouteAlgorithm {
    static Logger logger = LoggerFactory.getLogger(RouteAlgorithm.class);
    /**
     * Volatile so planning threads see the flag set or cleared by initWithData without taking its
     * lock.
     */
    private static volatile boolean dataLoaded = false;

    /**
     * 读取路网文件  初始化服务
     * @param routeDataFile
     */
    public synchronized static void initWithData(String routeDataFile){
        // Cleared first so that requests made during a reload, or after one that fails with
        // UnsatisfiedLinkError, are refused until loading succeeds.
        dataLoaded = false;
        try {
            JnaInvoke.InitRSystem(routeDataFile);
            logger.info("初始化导航数据成功-- "+routeDataFile);
            dataLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            logger.error("初始化导航数据失败--"+routeDataFile,e);
        }
    }

    public static List<RouteResult> routePlan(RouteParam request){

        if(!dataLoaded){
            throw new RoutePlanException("未初始化导航数据");
        }
        // With no waypoints the native call gets a NULL pointer and a count of 0.
        Pointer wayPointArray = Pointer.NULL;
        int pointsNum = 0;
        if (request.getWayPoints()!=null && request.getWayPoints().size()>0) {
            pointsNum = request.getWayPoints().size();
            // Waypoints go in as interleaved x,y doubles. With 8-byte doubles, two waypoints need
            // 32 bytes, and the second point's x sits at offset 16 and its y at offset 24.
            wayPointArray = new Memory(pointsNum * 2L * Native.getNativeSize(double.class));
            int index=0;
            for (double[] wayPoint : request.getWayPoints()) {
                wayPointArray.setDouble(index * 2L * Native.getNativeSize(double.class), wayPoint[0]);
                wayPointArray.setDouble((index * 2L + 1L) * Native.getNativeSize(double.class), wayPoint[1]);
                index++;
            }
        }
        byte[] obstacleArea = null;
        if (StringUtils.isNotBlank(request.getBarrier())) {
            // Barrier text is encoded with the platform default charset; a blank barrier stays
            // null.
            obstacleArea = request.getBarrier().getBytes();
        }
        PointerByReference result = new PointerByReference();
        // Mode 1 passes 1 as the extra argument after mode; every other mode value passes 2.
        if (request.getMode()==1) {
            JnaInvoke.Routing(result,request.getStartX(),request.getStartY(),request.getEndX(),request.getEndY(),request.getMode(),1,wayPointArray, pointsNum,obstacleArea);
        } else {
            JnaInvoke.Routing(result,request.getStartX(),request.getStartY(),request.getEndX(),request.getEndY(),request.getMode(),2,wayPointArray, pointsNum,obstacleArea);
        }
        // Conversion must finish before dsFreeRouteResult, because structure2Result reads the
        // native memory that call releases; the result is freed even when the conversion throws.
        try {
            return structure2Result(result.getValue());
        } finally {
            JnaInvoke.dsFreeRouteResult(result);
        }
    }

    /**
     * Follows next pointers from the head until null, producing one RouteResult per native node in
     * list order; a null head yields an empty list.
     */
    private static List<RouteResult> structure2Result(Pointer oripointer) {
        List<RouteResult> results = new ArrayList<>();
        Pointer pointer = oripointer;
        RouteResultStructure node;
        while (pointer != null) {
            node = new RouteResultStructure(pointer);
            RouteResult result = new RouteResult();
            // Native values are scaled before storing: a distance of 2.5 becomes 2500 and a
            // duration of 1.5 becomes 90. Steps use the same factors.
            result.setDistance(node.distance * 1000);
            result.setDuration(node.duration * 60);
            result.setPath("");

            List<RouteStep> steprs = new ArrayList<>();
            result.setSteps(steprs);
            // Reads numSteps consecutive step structures starting at the steps pointer.
            RouteStepStructure[] steps = (RouteStepStructure[]) node.steps.toArray(node.numSteps);
            for (RouteStepStructure routeStep : steps) {
                String instruction = routeStep.instruction.getString(0, "utf-8");
                // The forms followed by a full-width comma are removed before the bare words, so
                // "右拐，进入主路" becomes "进入主路" with no leading comma left behind.
                instruction = instruction.replace("右拐，", "").replace("右拐", "")
                        .replace("左拐，", "").replace("左拐", "")
                        .replace("掉头，", "").replace("掉头", "");
                RouteStep step = new RouteStep();
                step.setDistance(routeStep.distance * 1000);
                step.setDuration(routeStep.duration * 60);
                step.setInstruction(instruction);
                step.setPath(routeStep.geometry);
                steprs.add(step);
            }
            results.add(result);
            pointer = node.next;
        }

        return results;
    }
}
