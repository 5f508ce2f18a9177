// Stand-in for the Baidu trace SDK's LBSTraceClient, a server: keeps each entity's latest location
// in memory per service id. startTrace answers 0 when the service id and entity are set;
// startGather answers 0 when the trace is started and fine location permission is granted, then
// stores the device's fix (LocationClient.deviceFix) for the entity every gather interval;
// queryEntityList answers the stored entities named in the filter. Answers come on the main
// thread after the call returns; status 0 is success.
package com.baidu.trace;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.LocationClient;
import com.baidu.trace.api.entity.EntityInfo;
import com.baidu.trace.api.entity.EntityListRequest;
import com.baidu.trace.api.entity.EntityListResponse;
import com.baidu.trace.api.entity.LatestLocation;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.model.OnTraceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LBSTraceClient {
    private static final Map<Long, Map<String, EntityInfo>> ENTITIES = new HashMap<>();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnTraceListener listener;
    private Trace trace;
    private int gatherInterval = 5;
    private final Runnable gather = new Runnable() {
        @Override
        public void run() {
            Location fix = LocationClient.deviceFix(context);
            if (fix != null) {
                Map<String, EntityInfo> entities = ENTITIES.computeIfAbsent(trace.serviceId, k -> new HashMap<>());
                EntityInfo last = entities.get(trace.entityName);
                double distance = last == null ? 0 : last.getLatestLocation().getLocation().distanceTo(fix);
                entities.put(trace.entityName, new EntityInfo(trace.entityName,
                        new LatestLocation(new Location(fix), System.currentTimeMillis() / 1000, distance)));
            }
            handler.postDelayed(this, gatherInterval * 1000L);
        }
    };

    public LBSTraceClient(Context context) {
        this.context = context;
    }

    public void setOnTraceListener(OnTraceListener listener) {
        this.listener = listener;
    }

    /** Seconds between stored fixes; fixes are stored at once, so the pack interval plays no part. */
    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = gatherInterval;
    }

    public void startTrace(Trace trace, OnTraceListener listener) {
        boolean ok = trace.serviceId != 0 && trace.entityName != null && !trace.entityName.isEmpty();
        this.trace = ok ? trace : null;
        OnTraceListener to = listener != null ? listener : this.listener;
        handler.post(() -> to.onStartTraceCallback(ok ? 0 : 1, ok ? "success" : "service id or entity not set"));
    }

    public void stopTrace(Trace trace, OnTraceListener listener) {
        handler.removeCallbacks(gather);
        this.trace = null;
        OnTraceListener to = listener != null ? listener : this.listener;
        handler.post(() -> to.onStopTraceCallback(0, "success"));
    }

    public void startGather(OnTraceListener listener) {
        boolean permitted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        int status = trace == null ? 1 : permitted ? 0 : 2;
        if (status == 0) {
            handler.removeCallbacks(gather);
            handler.postDelayed(gather, gatherInterval * 1000L);
        }
        OnTraceListener to = listener != null ? listener : this.listener;
        String message = status == 0 ? "success" : status == 1 ? "trace not started" : "no location permission";
        handler.post(() -> to.onStartGatherCallback(status, message));
    }

    public void stopGather(OnTraceListener listener) {
        handler.removeCallbacks(gather);
        OnTraceListener to = listener != null ? listener : this.listener;
        handler.post(() -> to.onStopGatherCallback(0, "success"));
    }

    /** Drops this client's pending work; stored locations stay on the server. */
    public void clear() {
        handler.removeCallbacksAndMessages(null);
        trace = null;
    }

    public void queryEntityList(EntityListRequest request, OnEntityListener listener) {
        Map<String, EntityInfo> entities = ENTITIES.getOrDefault(request.getServiceId(), new HashMap<>());
        List<EntityInfo> found = new ArrayList<>();
        for (String name : request.getEntityNames()) {
            if (entities.containsKey(name)) {
                found.add(entities.get(name));
            }
        }
        EntityListResponse response = found.isEmpty() ? new EntityListResponse(3, "no entity found", found)
                : new EntityListResponse(0, "success", found);
        handler.post(() -> listener.onEntityListCallback(response));
    }
}
