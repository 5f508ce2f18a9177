/*
 * Serves one-off location requests and continuous location updates from a single Baidu
 * LocationClient. getLocation queues a Dart result and starts the client, while startLocation
 * switches on continuous mode. Each valid fix is pushed to Dart as "onUpdatedLocation" on the
 * "baidu_map_location_callback" channel and answers every queued result at once. A fix without
 * coordinates fails the queued results instead. After each fix the client stops unless continuous
 * mode is on, so a one-off request keeps it running for a single fix.
 */
package com.cl.baidu_map_flutter;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class BaiduLocation {
    private LocationClient locationClient;
    private LocationListener locationListener = new LocationListener();
    private MethodChannel callback;
    /**
     * True between startLocation and stopLocation. It decides whether the client keeps running
     * after a fix.
     */
    private boolean isStarting = false;

    BaiduLocation(Context context, BinaryMessenger messenger) {
        callback = new MethodChannel(messenger, "baidu_map_location_callback");
        setupLocationClient(context);
    }


    void restart() {
        locationClient.restart();
    }

    /**
     * The result is answered by the next fix, which is shared with any other waiting requests. The
     * client is started only if it is not already running.
     */
    void getLocation(MethodChannel.Result callback) {
        locationListener.waitCallbacks.add(callback);
        if (!locationClient.isStarted()) {
            locationClient.start();
        }
    }
    void startLocation() {
        isStarting = true;
        if (!locationClient.isStarted()) {
            locationClient.start();
        }
    }
    void stopLocation() {
        isStarting = false;
        // With requests still waiting, the client stops after their fix instead.
        if (locationClient.isStarted() && locationListener.waitCallbacks.isEmpty()) {
            locationClient.stop();
        }
    }

    private void setupLocationClient(Context context) {
        if (locationClient != null) {
            return ;
        }
        locationClient = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        option.setCoorType(General.coordTypeName);//设置返回经纬度坐标类型
        option.setScanSpan(5000);//设置发起定位请求的间隔，单位ms
        option.setOpenGps(true);//设置使用gps
        option.setLocationNotify(false);//设置是否当gps有效时按照1S/1次频率输出GPS结果
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(true);
        option.setWifiCacheTimeOut(5*60*1000);//WiFi缓存有效期，单位ms
        option.setEnableSimulateGps(false);//设置是否需要过滤GPS仿真结果
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(locationListener);

    }

    class LocationListener extends BDAbstractLocationListener {
        /**
         * Results waiting for the next fix. The list is emptied before they are answered, so each
         * result is answered exactly once.
         */
        final List<MethodChannel.Result> waitCallbacks = new ArrayList<>();
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            double latitude = bdLocation.getLatitude();    //获取纬度信息
            double longitude = bdLocation.getLongitude();    //获取经度信息
            // Coordinates equal to Double.MIN_VALUE (4.9E-324) are the SDK's no fix: every waiting
            // request gets an error and no update is pushed.
            if (latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE) {
                if (callback != null) {
                    Map<String, Object> args = ResponseConvert.apply(bdLocation);
                    callback.invokeMethod("onUpdatedLocation", args);
                }
                success(bdLocation);
            } else {
                failed();
            }
            // Without continuous mode one fix is enough, so the client stops even when the fix
            // failed.
            if (!isStarting){
                locationClient.stop();
            }
        }
        private void failed() {
            if (waitCallbacks.isEmpty()) {
                return;
            }
            // Copying and then clearing means any result queued while these are answered waits for
            // the next fix instead.
            List<MethodChannel.Result> callbacks = new ArrayList<>(waitCallbacks);
            waitCallbacks.clear();
            for (MethodChannel.Result result : callbacks) {
                result.error(General.failedCode, "定位失败", null);
            }
        }

        private void success(BDLocation bdLocation) {
            if (waitCallbacks.isEmpty()) {
                return;
            }
            List<MethodChannel.Result> callbacks = new ArrayList<>(waitCallbacks);
            waitCallbacks.clear();
            // One converted map is shared by all the waiting results.
            Map<String,Object> result = ResponseConvert.apply(bdLocation);
            for (MethodChannel.Result item : callbacks) {
                item.success(result);
            }
        }
    }
}
