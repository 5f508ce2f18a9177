/*
 * Runs the AMap location client for Flutter, both as a one-shot lookup and as a continuous
 * subscription over one method channel. Dart calls set options, start or stop updates, or ask for
 * a single location. Every fix or failure reaches onLocationChanged, which pushes it to Dart with
 * invokeMethod and answers each queued one-shot request. Two flags work together: isStarted stops
 * a running client from being started again, and isSubscribing decides whether the client stops
 * after each callback. destroy releases the client and removes the channel handler.
 */
package com.cl.flutter.amap;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map location functionality
 */
class AMapLocationManager
        implements AMapLocationListener, MethodChannel.MethodCallHandler
{
    private static final String CHANNEL = "com.cl.flutter.amap.location";

    private static final String METHOD_SET_LOCATION_OPTIONS = "amap#location#setLocationOption";
    /**
     * These two names are sent to Dart through invokeMethod and are not handled in onMethodCall.
     */
    private static final String METHOD_CALLBACK_ON_LOCATION_ERROR = "amap#location#onLocationError";
    private static final String METHOD_CALLBACK_ON_LOCATION = "amap#location#onLocation";
    private static final String METHOD_GET_LOCATION = "amap#location#getLocation";
    private static final String METHOD_START_LOCATION = "amap#location#startLocation";
    private static final String METHOD_STOP_LOCATION = "amap#location#stopLocation";

    private AMapLocationClient locationClient;
    private MethodChannel channel;

    /**
     * The options object is kept in a field, so each setLocationOption call adds to earlier
     * settings, and startLocation applies them again.
     */
    private AMapLocationClientOption locationOption = new AMapLocationClientOption();

    /**
     * This queue holds getLocation results waiting for the next callback. Each is answered once
     * and then removed, so two concurrent requests both get the same fix.
     */
    private List<MethodChannel.Result> getLocationRslts = new ArrayList<>();
    /**
     * The true value comes only from startLocation (method "start") and the false value from
     * "stop". While it is false, each callback stops the client.
     */
    private boolean isSubscribing = false;
    private boolean isStarted = false;

    AMapLocationManager(Context context, BinaryMessenger messenger)
    {
        locationClient = new AMapLocationClient(context);
        locationClient.setLocationListener(this);

        // initilize location options
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // The client stays in continuous mode with a 2000 ms interval, and one-shot behavior comes
        // from stopping in onLocationChanged instead.
        locationOption.setInterval(2000);
        locationOption.setNeedAddress(true);
        locationOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.ZH);
        locationOption.setOnceLocation(false);
        locationClient.setLocationOption(locationOption);

        channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(this);
    }

    /**
     * Start location service
     */
    public void startLocation()
    {
        // A start while already running does nothing, so a getLocation during a subscription just
        // waits for the next regular fix.
        if (isStarted) return;
        // apply location option settings
        if (locationOption != null)
            locationClient.setLocationOption(locationOption);
        // start locating
        if (locationClient != null)
        {
            isStarted = true;
        }
        locationClient.startLocation();
    }

    /**
     * Stop location service
     */
    public void stopLocation()
    {
        // Clearing isStarted lets the next startLocation get past its guard.
        if (locationClient != null)
        {
            isStarted = false;
            locationClient.stopLocation();
        }
    }

    public void destroy()
    {
        // destroy location service
        if (locationClient != null)
        {
            // Setting the client to null after onDestroy makes later stopLocation calls skip it.
            locationClient.onDestroy();
            locationClient = null;
        }
        if (channel != null)
        {
            channel.setMethodCallHandler(null);
        }
    }

    /**
     * Parse and apply amap location option settings
     */
    public void setLocationOption(Map options)
    {
        // initialize locationOption
        if (locationOption == null)
        {
            // Re-creating the options object covers the case where the field is null, so later
            // updates always have an object to write to.
            locationOption = new AMapLocationClientOption();
        }

        // update location settings
        if (options.containsKey("locationInterval"))
            locationOption.setInterval(((Integer) options.get("locationInterval")).longValue());
        // Each key is optional, an absent key keeps the earlier value, and "needAddress" must be a
        // Boolean.
        if (options.containsKey("needAddress"))
            locationOption.setNeedAddress((Boolean) options.get("needAddress"));
        // update location mode settings
        if (options.containsKey("locationMode"))
        {
            try {
                // The integer is an index into the enum's declaration order. An invalid index or
                // type is caught and ignored, so the earlier mode stays.
                int locationMode = (int) options.get("locationMode");
                locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.values()[locationMode]);
            }catch (Throwable e){}
        }
        // update location language settings
        if (options.containsKey("geoLanguage"))
        {
            // This index has no try/catch, so an out-of-range or non-integer value throws out of
            // onMethodCall.
            int language = (int) options.get("geoLanguage");
            locationOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.values()[language]);
        }

        if (locationClient != null)
        {
            locationClient.setLocationOption(locationOption);
        }

        // A running client is restarted so the new options affect the fixes that follow. isStarted
        // stays true because the client is still running.
        if (locationClient.isStarted()) {
            locationClient.stopLocation();
            locationClient.startLocation();
        }
    }

    /**
     * AMapLocationListener
     */
    @Override
    public void onLocationChanged(AMapLocation location)
    {
        if (channel == null) return;
        // errorCode
        // 0 location success
        if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS)
        {
            // One map is built and sent both to the Dart listener and to every pending one-shot
            // result.
            Map<String, Object> locationMap = buildLocationResultMap(location);
            channel.invokeMethod(METHOD_CALLBACK_ON_LOCATION, locationMap);

            // handle one location result
            if (!getLocationRslts.isEmpty())
            {
                // The copy lets the queue be cleared before replies go out, so no Result is
                // answered twice on a later callback.
                List<MethodChannel.Result> results = new ArrayList<>(getLocationRslts);
                getLocationRslts.clear();
                for (MethodChannel.Result rslt : results) {
                    rslt.success(locationMap);
                }
            }
        }
        else
        {
            channel.invokeMethod(METHOD_CALLBACK_ON_LOCATION_ERROR, buildLocationResultMap(location));

            // handle one location result
            if (!getLocationRslts.isEmpty())
            {
                List<MethodChannel.Result> results = new ArrayList<>(getLocationRslts);
                getLocationRslts.clear();
                for (MethodChannel.Result rslt : results) {
                    // The failure reaches each pending getLocation as an error whose code is the
                    // error number as text and whose message is the error info.
                    rslt.error(location.getErrorCode() + "", location.getErrorInfo(), null);
                }
            }
        }

        // Without a subscription, the client stops after any callback, success or failure, so a
        // lone getLocation yields exactly one fix.
        if (!isSubscribing) stopLocation();
    }

    /**
     * MethodChannel.MethodCallHandler
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result)
    {
        // The method name is first mapped to a type code from 0 to 3, with -1 for unknown names,
        // and the second switch acts on that code.
        int type;
        switch (call.method)
        {
            case METHOD_SET_LOCATION_OPTIONS:
                type = 0;
                break;
            case METHOD_GET_LOCATION:
                type = 1;
                break;
            case METHOD_START_LOCATION:
                type = 2;
                break;
            case METHOD_STOP_LOCATION:
                type = 3;
                break;
            default:
                type = -1;
        }

        switch (type)
        {
            case 0: // set options
                setLocationOption((Map) call.arguments);
                break;
            case 1: // get location
                // The method returns without replying, because this result is answered later from
                // onLocationChanged.
                getLocationRslts.add(result);
                startLocation();
                return;
            case 2: // start location
                isSubscribing = true;
                startLocation();
                break;
            case 3: // stop location
                // Stopping does not answer queued getLocation results; they stay in the queue
                // until a later start produces a callback.
                isSubscribing = false;
                stopLocation();
                break;
            default:
                result.notImplemented();
                return;
        }
        // Options, start and stop are acknowledged with null at once, without waiting for a fix.
        result.success(null);
    }

    /**
     * Build Map result from the AMapLocation object
     */
    public static Map<String, Object> buildLocationResultMap(AMapLocation location)
    {
        // A success gives the location fields, and a failure gives errorCode and an errorInfo
        // joined to the location detail with "#". For example, info "X" and detail "Y" give "X#Y".
        // A null location gives code -1.
        Map<String, Object> locationMap = new LinkedHashMap<>();
        if (location != null)
        {
            if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS)
            {
                locationMap.put("locationTime", location.getTime());
                locationMap.put("latitude", location.getLatitude());
                locationMap.put("longitude", location.getLongitude());
                locationMap.put("altitude", location.getAltitude());
                locationMap.put("speed", location.getSpeed());


                locationMap.put("country", location.getCountry());
                locationMap.put("province", location.getProvince());
                locationMap.put("city", location.getCity());
                locationMap.put("district", location.getDistrict());
                locationMap.put("street", location.getStreet());
                locationMap.put("streetNumber", location.getStreetNum());
                locationMap.put("cityCode", location.getCityCode());
                locationMap.put("adCode", location.getAdCode());
                locationMap.put("address", location.getAddress());
                locationMap.put("poiName", location.getPoiName());
                locationMap.put("aoiName", location.getAoiName());
            }
            else
            {
                locationMap.put("errorCode", location.getErrorCode());
                locationMap.put("errorInfo", location.getErrorInfo() + "#" + location.getLocationDetail());
            }
        }
        else
        {
            locationMap.put("errorCode", -1);
            locationMap.put("errorInfo", "location is null");
        }

        return locationMap;
    }
}
