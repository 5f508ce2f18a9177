/*
 * Bridges the Flutter channel "baidu_map_flutter" to location, POI and geocode search, trace
 * gathering, and external navigation apps. registerWith stores the activity and builds one shared
 * instance of each helper in static fields, and onMethodCall then routes each method name to one
 * of them. Calls that finish at once are answered here; for the rest, the Result is handed to the
 * helper to answer later. registerWith must run before any call arrives, and initialize must run
 * before the SDK is used.
 */
package com.cl.baidu_map_flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.baidu.mapapi.SDKInitializer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * BaiduMapFlutterPlugin
 */
public class BaiduMapFlutterPlugin implements MethodChannel.MethodCallHandler {
    /**
     * These static fields are shared by every plugin instance. They are filled only in
     * registerWith, so each of them is null until that method runs.
     */
    private static Activity activity;
    private static BaiduLocation baiduLocation;
    private static BaiduMap baiduMap;
    private static BaiduTrace baiduTrace;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        activity = registrar.activity();
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "baidu_map_flutter");
        channel.setMethodCallHandler(new BaiduMapFlutterPlugin());
        // Flutter can embed native map views under the view type "BMapView" through this factory.
        registrar.platformViewRegistry().registerViewFactory("BMapView", new BMapViewFactory(registrar));

        baiduLocation = new BaiduLocation(registrar.context(), registrar.messenger());
        // BaiduMap is built with the activity, whereas the location and trace helpers receive
        // registrar.context().
        baiduMap = new BaiduMap(registrar.activity());
        baiduTrace = new BaiduTrace(registrar.context());
    }

    /**
     * These are the package names of the two supported navigation apps. They are used both to
     * detect installed apps and to choose which URI format to build.
     */
    private static String baiduPkg = "com.baidu.BaiduMap";
    private static String gaodePkg = "com.autonavi.minimap";

    // 地图软件app的包名
    private static String[] mapPkgs = {baiduPkg, gaodePkg};

    // 调用外部导航
    public static void openMapAppNavi(Map<String, Object> arguemts, final MethodChannel.Result result) {
        // latitude and longitude are unboxed, so they must be sent as doubles. The activity stored
        // by registerWith supplies the package name and starts the intent.
        String app = (String) arguemts.get("app");
        double latitude = (double) arguemts.get("latitude");
        double longitude = (double) arguemts.get("longitude");
        String title = (String) arguemts.get("title");
        String address = (String) arguemts.get("address");
        String source = (String) arguemts.get("source");
        String packname = activity.getPackageName();
        // app must be one of the two package names returned by getMapApps; any other value is
        // answered with false, and nothing is launched.
        if (app.equals(baiduPkg)) {
            // The coordinates are joined unencoded, while the name and address are URI-encoded.
            // For example, 39.9 and 116.4 give "latlng:39.9,116.4", and coord_type matches the
            // gcj02 system set for the SDK.
            String uri = "baidumap://map/direction?destination=name:" + Uri.encode(title) + "|latlng:" + latitude + "," + longitude +
                    "|addr:" + Uri.encode(address) + "&coord_type=gcj02&mode=driving&traffic=on&src=" + packname;
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(uri));
            activity.startActivity(intent);
            result.success(true);
        } else if (app.equals(gaodePkg)) {
            // The second app's navi URI takes the source app name, the POI name and separate lat
            // and lon parameters.
            String uri = "androidamap://navi?sourceApplication=" + Uri.encode(source) + "&poiname=" + Uri.encode(title) + "&lat=" + latitude +
                    "&lon=" + longitude + "&dev=0";
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse(uri));
            // Setting the package sends the intent only to that app instead of letting the system
            // choose a handler.
            intent.setPackage(gaodePkg);
            activity.startActivity(intent);
            result.success(true);
        } else {
            result.success(false);
        }
    }

    /**
     * SDKInitializer is given the application context rather than the passed context, and the SDK
     * coordinate type is set to General.coordType right after initialization.
     */
    public static void initialize(Context applicationContext) {
        /* init baidu sdk*/
        SDKInitializer.initialize(applicationContext.getApplicationContext());
        SDKInitializer.setCoordType(General.coordType);
    }

    /**
     * Delegates to the location helper, so registerWith must have run first.
     */
    public static void restart() {
        baiduLocation.restart();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Routes calls by exact method name. Unknown names get notImplemented. Calls that complete
        // immediately answer here; getLocation, searches, startTrack and queryEntityList answer
        // asynchronously.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("setKey")) {
            // trackKey arrives as an int and is widened to the long service id. It has to be sent
            // before setTrackEntity, because the Trace built there takes the service id current at
            // that moment.
            Map<String, Integer> args = (Map) call.arguments;
            int serviceID = args.get("trackKey");
            baiduTrace.setServiceID(serviceID);
            result.success(true);
        }
        // Location
        else if (call.method.equals("getLocation")) {
            baiduLocation.getLocation(result);
        } else if (call.method.equals("startLocation")) {
            baiduLocation.startLocation();
            result.success(true);
        } else if (call.method.equals("stopLocation")) {
            baiduLocation.stopLocation();
            result.success(true);
        }
        // Map
        else if (call.method.equals("geocode")) {
            baiduMap.geocode((Map<String, Object>) call.arguments, result);
        } else if (call.method.equals("reverseGeocode")) {
            baiduMap.reverseGeocode((Map<String, Object>) call.arguments, result);
        } else if (call.method.equals("searchSuggestions")) {
            baiduMap.searchSuggestions((Map<String, Object>) call.arguments, result);
        } else if (call.method.equals("searchInCity")) {
            baiduMap.searchInCity((Map<String, Object>) call.arguments, result);
        } else if (call.method.equals("searchNearby")) {
            baiduMap.searchNearby((Map<String, Object>) call.arguments, result);
        } else if (call.method.equals("searchInBounds")) {
            baiduMap.searchInBounds((Map<String, Object>) call.arguments, result);
        } else if (call.method.equals("poiDetail")) {
            // poiDetail takes a bare uid string as its argument, not a map.
            baiduMap.poiDetail((String) call.arguments, result);
        }
        // Trace
        else if (call.method.equals("setTrackEntity")) {
            String entityID = (String) call.arguments;
            baiduTrace.setEntity(entityID);
            result.success(true);
        } else if (call.method.equals("startTrack")) {
            // startTrack is answered later, once gathering has been confirmed.
            baiduTrace.startGather(result);
        } else if (call.method.equals("stopTrack")) {
            baiduTrace.stopGather();
            result.success(true);
        } else if (call.method.equals("queryEntityList")) {
            baiduTrace.getEntityLocation((List<String>) call.arguments, result);
        } else if (call.method.equals("getMapApps")) {
            result.success(getMapApps(activity));
        } else if (call.method.equals("openMapAppNavi")) {
            openMapAppNavi((Map<String, Object>) call.arguments, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Returns the installed apps from mapPkgs, in the order they are listed. For example, if only
     * the second app is installed, the result is a single entry holding its package name.
     */
    private static List<String> getMapApps(Context context) {
        List<String> appInfos = new LinkedList<>();
        for (String pak : mapPkgs) {
            String app = getAppInfoByPak(context, pak);
            if (app != null) {
                appInfos.add(app);
            }
        }
        return appInfos;
    }

    // 根据包名，获取app信息
    private static String getAppInfoByPak(Context context, String packName) {
        // Looks through the whole installed-package list on every call and returns the package
        // name itself, or null if it is not found. Flag 0 asks for no extra package details.
        PackageManager packageManager = context.getPackageManager();
        // 获取系统中安装的所有软件信息
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfos) {
            if (packName.equals(packageInfo.packageName)) {
                return packName;
            }
        }
        return null;
    }
}
