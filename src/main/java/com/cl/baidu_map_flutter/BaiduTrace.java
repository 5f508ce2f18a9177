/*
 * Wraps the Baidu trace client for one tracked entity at a time. It coordinates two asynchronous
 * steps, starting the trace service and then starting gathering. setEntity creates the client and
 * starts the trace, while startGather records the request and queues the caller's Result.
 * TraceListener starts gathering once the trace is up, then answers every queued Result. Three
 * flags shared between the outer class and the listener, set by their callbacks, let either side
 * take the next step whichever happens first.
 */
package com.cl.baidu_map_flutter;

import android.content.Context;
import android.util.Log;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.baidu.trace.api.entity.EntityListRequest;
import com.baidu.trace.api.entity.EntityListResponse;
import com.baidu.trace.api.entity.FilterCondition;
import com.baidu.trace.api.entity.LatestLocation;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.PushMessage;

import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 百度轨迹封装
 */
class BaiduTrace {
    private Context context;
    private long serviceID;
    private String entityID;
    private Trace trace;
    private LBSTraceClient traceClient;
    /**
     * isGathering means gathering has been requested. didStarting means the trace service started
     * with status 0. didGathering means gathering was confirmed with status 0.
     */
    private boolean isGathering = false;
    private boolean didStarting = false;
    private boolean didGathering = false;

    private TraceListener traceListener;

    BaiduTrace(Context context) {
        this.context = context;

        traceListener = new TraceListener();
    }

    void setServiceID(long serviceID) {
        this.serviceID = serviceID;
    }

    /**
     * Calling this again with the same id does nothing. A new id stops and clears the old client,
     * then builds a new Trace using the current serviceID.
     */
    void setEntity(String entityID) {
        if (this.entityID == null || !this.entityID.equals(entityID)) {
            destroy();
            this.entityID = entityID;
            trace = new Trace(serviceID, entityID, false);
            traceClient = new LBSTraceClient(context.getApplicationContext());
            traceClient.setOnTraceListener(traceListener);

            int gatherInterval = 5;
            int packInterval = 10;
            // 设置定位和打包周期
            traceClient.setInterval(gatherInterval, packInterval);
            // Starting is asynchronous; onStartTraceCallback later sets didStarting.
            traceClient.startTrace(trace, null);
        }
    }

    /**
     * All three flags are reset so that a later entity starts from scratch. This does nothing
     * before the first setEntity.
     */
    void destroy() {
        if (traceClient != null) {
            didGathering = false;
            didStarting = false;
            isGathering = false;
            traceClient.stopTrace(trace, traceListener);
            traceClient.clear();
        }
    }

    void startGather(MethodChannel.Result result) {
        // If gathering is already confirmed, the caller is answered true at once. Otherwise the
        // Result waits until onStartGatherCallback.
        if (didGathering) {
            result.success(true);
        } else {
            traceListener.waitGatheringStates.add(result);
            isGathering = true;
            // If the trace is not yet started, onStartTraceCallback will begin gathering, because
            // isGathering is now set.
            if (didStarting) {
                traceClient.startGather(null);
            }
        }
    }

    void stopGather() {
        isGathering = false;
        didGathering = false;
        traceClient.stopGather(null);
    }

    void getEntityLocation(List<String> entites, MethodChannel.Result result) {
        OnEntityListener entityListener = new OnEntityListener() {
            @Override
            public void onEntityListCallback(EntityListResponse response) {
                // Status 0 means success. Any other status is returned as the error code, so a
                // status of 5 becomes error code "5" along with the response message.
                int status = response.getStatus();
                if (status == 0) {
                    //获取实体列表成功
                    List<Map<String, Object>> datas = ArrayUtil.map(response.getEntities(), entity -> {
                        LatestLocation location = entity.getLatestLocation();
                        Log.d("BaiduTrace", "onEntityListCallback: " + location.getLocation().getLatitude() + "," + location.getLocation().getLongitude());
                        return ResponseConvert.apply(entity);
                    });
                    result.success(datas);
                } else {
                    //获取实体列表失败
                    result.error("" + status, response.getMessage(), null);
                }
            }
        };

        FilterCondition condition = new FilterCondition();
        condition.setEntityNames(entites);
        // The query filters by the given entity names and uses the serviceID and trace coordinate
        // type from General.
        EntityListRequest request = new EntityListRequest(0, serviceID, condition, General.traceCoordType, 0, 10);
        traceClient.queryEntityList(request, entityListener);
    }

    class TraceListener implements OnTraceListener {
        Queue<MethodChannel.Result> waitGatheringStates = new LinkedList<>();

        @Override
        public void onBindServiceCallback(int status, String message) {
            Log.d("BaiduTrace", "onBindServiceCallback: " + message);
        }

        @Override
        public void onStartTraceCallback(int status, String msg) {
            Log.d("BaiduTrace", "onStartTraceCallback: " + msg);
            // This is the second way into gathering: a start request made before the trace was up
            // is carried out here.
            didStarting = status == 0;
            if (didStarting && isGathering) {
                traceClient.startGather(null);
            }
        }

        @Override
        public void onStopTraceCallback(int status, String msg) {
            Log.d("BaiduTrace", "onStopTraceCallback: " + msg);
        }

        @Override
        public void onStartGatherCallback(int status, String msg) {
            Log.d("BaiduTrace", "onStartGatherCallback: " + msg);
            // Every waiting caller gets the same boolean, and the queue is emptied, so each Result
            // is answered exactly once.
            didGathering = status == 0;
            for (MethodChannel.Result result : waitGatheringStates) {
                result.success(didGathering);
            }
            waitGatheringStates.clear();
        }

        @Override
        public void onStopGatherCallback(int status, String msg) {
            Log.d("BaiduTrace", "onStopGatherCallback: " + msg);
        }

        @Override
        public void onPushCallback(byte messageNo, PushMessage message) {
            Log.d("BaiduTrace", "onPushCallback: " + message.getMessage());
        }

        @Override
        public void onInitBOSCallback(int status, String msg) {
            Log.d("BaiduTrace", "onInitBOSCallback");
        }
    }
}
