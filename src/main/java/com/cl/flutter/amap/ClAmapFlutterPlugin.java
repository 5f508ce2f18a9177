/*
 * Flutter plugin entry that opens the main channel when attached to the engine, then, on the first
 * activity attachment, creates the location, POI search and geocode helpers and registers the map
 * platform view factory, all sharing the engine's messenger. onAttachedToEngine must run first,
 * since it sets the messenger and view registry used later. The main channel acknowledges the API
 * key call without doing anything, lists which of two known map apps are installed, and launches
 * route planning in one of them.
 */
package com.cl.flutter.amap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ClAmapFlutterPlugin
 */
public class ClAmapFlutterPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {
    private static final String CHANNEL = "com.cl.flutter.amap";
    private static final String METHOD_SET_API_KEY = "amap#setApiKey";
    private static final String METHOD_GET_MAP_APPS = "amap#getMapApps";
    private static final String METHOD_OPEN_MAP_APP_NAVI = "amap#openMapAppNavi";

    private MethodChannel channel;
    /**
     * Set only on the first activity attachment; the config-change and detach callbacks are empty,
     * so it keeps that first activity.
     */
    private Activity activity;
    private PlatformViewRegistry viewRegistry;
    private BinaryMessenger binaryMessenger;
    private AMapLocationManager locationManager;
    private AMapPoiSearch poiSearchManager;
    private AMapGeocode geocoder;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        binaryMessenger = binding.getBinaryMessenger();
        viewRegistry = binding.getPlatformViewRegistry();
        channel = new MethodChannel(binaryMessenger, CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // 未绑定过Activity时这些对象不存在
        if (locationManager != null) {
            locationManager.destroy();
        }
        if (poiSearchManager != null) {
            poiSearchManager.destroy();
        }
    }


    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The null check creates the helpers and registers the view factory only once, even if the
        // plugin is attached to an activity again.
        if (activity == null) {
            activity = binding.getActivity();
            // The location manager gets the application context, while POI search, geocoding and
            // map views get the activity itself.
            locationManager = new AMapLocationManager(activity.getApplicationContext(), binaryMessenger);
            poiSearchManager = new AMapPoiSearch(activity, binaryMessenger);
            geocoder = new AMapGeocode(activity, binaryMessenger);
            viewRegistry.registerViewFactory("com.cl.flutter.amap.view", new AMapFactory(activity, binaryMessenger));
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (call.method.equals(METHOD_SET_API_KEY)) {
            // Replies null at once; no key is read or stored here.
            result.success(null);
        } else if (call.method.equals(METHOD_GET_MAP_APPS)) {
            // Needs an attached activity, because the package manager is read from it.
            result.success(getMapApps(activity));
        } else if (call.method.equals(METHOD_OPEN_MAP_APP_NAVI)) {
            openMapAppNavi((Map) call.arguments, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Recognises only the Baidu and AMap packages; any other app value replies false and launches
     * nothing. Both known branches reply true as soon as startActivity returns. Text is passed
     * through Uri.encode, so a title "A B" becomes "A%20B", and %s prints the coordinates via
     * Double.toString, so 39.9 stays "39.9".
     */
    public void openMapAppNavi(Map<String, Object> map, Result result) {
        String app = (String) map.get("app");
        double latitude = (double) map.get("latitude");
        double longitude = (double) map.get("longitude");
        String name = (String) map.get("title");
        String address = (String) map.get("address");
        // The source is used only by the AMap branch, and the address only by the Baidu branch.
        String sourceApplication = (String) map.get("source");

        // The host app's own package, sent to Baidu as the src parameter.
        String packageName = activity.getPackageName();
        if (app.equals(baiduPkg)) {
            String format = "baidumap://map/direction?destination=name:%s|latlng:%s,%s|addr:%s&coord_type=%s&mode=%s&traffic=%s&src=%s";
            // Fixed options: coordinates are declared as gcj02, the mode is driving and traffic is
            // switched on.
            String coordType = "gcj02";
            String mode = "driving";
            String traffic = "on";
            String uri = String.format(Locale.CHINA, format, Uri.encode(name), latitude, longitude, Uri.encode(address), coordType, mode, traffic, packageName);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            activity.startActivity(intent);
            result.success(true);
        } else if (app.equals(gaodePkg)) {
            String uri = String.format(Locale.CHINA, "androidamap://route/plan/?sourceApplication=%s&dname=%s&dlat=%s&dlon=%s&dev=0&t=0", Uri.encode(sourceApplication), Uri.encode(name), latitude, longitude);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(uri));
            // Limits the intent to the AMap package; the Baidu intent has no such limit, so any
            // handler of its scheme may receive it.
            intent.setPackage(gaodePkg);
            activity.startActivity(intent);
            result.success(true);
        } else {
            result.success(false);
        }

    }


    private static String baiduPkg = "com.baidu.BaiduMap";
    private static String gaodePkg = "com.autonavi.minimap";
    /**
     * Sets the order of the getMapApps reply: Baidu is checked before AMap.
     */
    private static String[] mapPkgs = {baiduPkg, gaodePkg};

    /**
     * Returns the installed subset as package names; with only AMap installed the reply is
     * ["com.autonavi.minimap"], and with neither it is an empty list.
     */
    private List<String> getMapApps(Context context) {
        List<String> apps = new LinkedList<>();
        for (String pkg : mapPkgs) {
            String appInfo = getAppInfoByPak(context, pkg);
            if (appInfo != null) {
                apps.add(appInfo);
            }
        }
        return apps;
    }

    /**
     * Returns packageName itself when it is installed, otherwise null. Scans the full
     * installed-package list on every call.
     */
    private String getAppInfoByPak(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        // Flag 0 asks only for basic package info, which is enough to compare package names.
        List<PackageInfo> packageInfos = manager.getInstalledPackages(0);
        for (PackageInfo pi : packageInfos) {
            if (packageName.equals(pi.packageName)) {
                return packageName;
            }
        }
        return null;
    }

}
