/*
 * Wraps a Baidu MapView as a Flutter platform view. Commands arrive on the method channel
 * "BMapView_<id>" and are handled in onMethodCall, which changes the camera, markers, padding,
 * logo position and device location tracking. Map status changes, map and POI taps and location
 * fixes go back to Dart as maps with a "type" key through the event sink. That sink exists only
 * while Dart listens. Markers are kept by key in _markers, so sending a key again moves its marker
 * instead of adding a second one. After dispose, _mapView is null, so commands and late location
 * fixes have no effect.
 */
package com.cl.baidu_map_flutter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BMapView implements PlatformView, MethodChannel.MethodCallHandler{
    /**
     * Latest device position, replaced on each accepted location fix.
     */
    private LatLng _myLocation;
    private MapView _mapView;
    private FlutterActivity _activity;
    private BinaryMessenger _messenger;
    private int _viewID;
    /**
     * Cleared by the first fix so that only that fix centers the map. Nothing sets it back, so
     * turning location off and on again does not recenter.
     */
    private boolean isFirstLoc = true;
    private EventChannel _eventChannel;
    /**
     * Set between onListen and onCancel and null otherwise. Every event sender checks it first, so
     * events raised with no listener are dropped.
     */
    private EventChannel.EventSink _eventSink;

    /**
     * Markers by the key sent from Dart. On "clear" this map is emptied together with the map's
     * overlays, so the two stay in step.
     */
    private Map<String, Marker> _markers = new HashMap<>();
    /**
     * Created on the first enable and reused after that. dispose stops it and drops it.
     */
    private LocationClient _locationClient;
    private StateListener _stateListener;
    private EventListener _eventListener;

    /**
     * The context must be a FlutterActivity, or the cast throws. The activity's FlutterView is
     * later used to carry the event channel.
     */
    BMapView(Context context, BinaryMessenger messenger, int viewID) {
        this._activity = (FlutterActivity)context;
        _viewID = viewID;
        _messenger = messenger;
        initialMapView();
    }


    private void initialMapView() {
        _mapView = new MapView(_activity);
        _mapView.showZoomControls(false);
        _mapView.showScaleControl(false);
        // The view id is part of the channel name, so several map views each get their own command
        // channel. The matching event channel below uses the same id.
        new MethodChannel(_messenger, "BMapView_" + _viewID).setMethodCallHandler(this);
        BaiduMap baiduMap = _mapView.getMap();

        _stateListener = new StateListener();
        baiduMap.setOnMapStatusChangeListener(_stateListener);
        _eventListener = new EventListener();
        baiduMap.setOnMapClickListener(_eventListener);
        baiduMap.setOnMyLocationClickListener(_eventListener);
        // Events use the activity's FlutterView as messenger rather than the messenger passed to
        // the constructor.
        _eventChannel = new EventChannel(_activity.getFlutterView(), "BMapViewEvent_" + _viewID);
        _eventChannel.setStreamHandler(new EventStreamHandler());
    }

    class EventStreamHandler implements EventChannel.StreamHandler {
        @Override
        public void onListen(Object args, final EventChannel.EventSink events) {
            _eventSink = events;
        }
        @Override
        public void onCancel(Object args) {
            _eventSink = null;
        }
    }

    @Override
    public View getView() {
        // Resumes the map each time Flutter fetches the view, so the returned view is active.
        _mapView.onResume();
        return _mapView;
    }

    @Override
    public void dispose() {
        _eventChannel = null;
        _eventSink = null;
        _activity = null;
        if (_locationClient != null) {
            _locationClient.stop();
            _locationClient = null;
        }
        if (_mapView != null) {
            _mapView.getMap().setMyLocationEnabled(false);
            _mapView.onDestroy();
            _mapView = null;
        }
        _messenger = null;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Calls that arrive after dispose still report success, so Dart callers see no error.
        if (_mapView == null) {
            result.success(true);
            return;
        }
        if (methodCall.method.equals("setMyLocationEnabled")) {
            // Expects a map with a boolean "enable". A missing key makes the unboxing throw.
            Map arguments = (Map) methodCall.arguments;
            boolean enable = (boolean) arguments.get("enable");
            _mapView.getMap().setMyLocationEnabled(enable);
            // Normal location mode with direction shown and, with null, the SDK's default location
            // icon.
            _mapView.getMap().setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
            if (enable) {
                // The client and its listener are built only once. Later enables just restart it,
                // so the listener is not registered twice.
                if (_locationClient == null) {
                    _locationClient = new LocationClient(_mapView.getContext());
                    LocationClientOption option = new LocationClientOption();
                    option.setOpenGps(true);// 打开gps
                    option.setCoorType(General.coordTypeName); // 设置坐标类型
                    option.setScanSpan(1000*5);// 设置发起定位请求时间间隔
                    option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
                    _locationClient.setLocOption(option);
                    MyLocationListener locationListener = new MyLocationListener();
                    _locationClient.registerLocationListener(locationListener);
                }
                _locationClient.restart();

            } else if (_locationClient != null) {
                // Disabling only stops updates and keeps the client for the next enable.
                _locationClient.stop();
            }
            result.success(true);
        } else if (methodCall.method.equals("setPadding")) {
            // Expects a list of four ints, passed to setPadding in left, top, right, bottom order.
            List list = (List)methodCall.arguments;
            _mapView.setPadding((int)list.get(0), (int)list.get(1), (int)list.get(2), (int)list.get(3));
            result.success(true);
        } else if (methodCall.method.equals("setLogoPosition")) {
            // Values 0 to 4 pick left-top, center-top, right-top, left-bottom and center-bottom.
            // Any other value, for example 5 or -1, falls through to right-bottom.
            int position = (int)methodCall.arguments;
            LogoPosition logoPosition;
            if (position == 0) {
                logoPosition = LogoPosition.logoPostionleftTop;
            } else if (position == 1) {
                logoPosition = LogoPosition.logoPostionCenterTop;
            } else if (position == 2) {
                logoPosition = LogoPosition.logoPostionRightTop;
            } else if (position == 3) {
                logoPosition = LogoPosition.logoPostionleftBottom;
            } else if (position == 4) {
                logoPosition = LogoPosition.logoPostionCenterBottom;
            } else {
                logoPosition = LogoPosition.logoPostionRightBottom;
            }
            _mapView.setLogoPosition(logoPosition);
            result.success(true);
        } else if (methodCall.method.equals("animatedToMapStatus")) {
            Map arguments = (Map) methodCall.arguments;
            animatedToMapStatus(arguments);
            result.success(true);
        } else if (methodCall.method.equals("addOverlay")) {
            Map overlay = (Map) methodCall.arguments;
            addOverlay(overlay);
            result.success(true);
        } else if (methodCall.method.equals("addOverlays")) {
            List overlays = (List) methodCall.arguments;
            addOverlays(overlays);
            result.success(true);
        } else if (methodCall.method.equals("clear")) {
            _mapView.getMap().clear();
            _markers.clear();
            result.success(true);
        } else if (methodCall.method.equals("setVisibleRect")) {
            // The visible area comes as a center plus full latitude and longitude spans. Its
            // corners are the center plus or minus half of each span. Example: center (30, 120)
            // with deltas 2 and 4 gives southwest (29, 118) and northeast (31, 122).
            Map arguments = (Map) methodCall.arguments;
            double centerLat = (double) arguments.get("centerLat");
            double centerLng = (double) arguments.get("centerLng");
            double latitudeDelta = (double) arguments.get("latitudeDelta");
            double longitudeDelta = (double) arguments.get("longitudeDelta");

            LatLngBounds latLngBounds = new LatLngBounds.Builder()
                    .include(new LatLng(centerLat-latitudeDelta/2, centerLng-longitudeDelta/2))
                    .include(new LatLng(centerLat+latitudeDelta/2, centerLng+longitudeDelta/2))
                    .build();
            // Animates the camera so the whole rectangle fits in the view.
            _mapView.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(latLngBounds));
            result.success(true);
        }
    }

    /**
     * Animates the camera to data's latitude and longitude at a fixed zoom of 16. Only those two
     * keys are read.
     */
    private void animatedToMapStatus(Map<String, Object> data) {
        if (_mapView == null) {
            return;
        }
        MapStatus.Builder builder = new MapStatus.Builder();
        double lat = (double) data.get("latitude");
        double lng = (double) data.get("longitude");
        builder.target(new LatLng(lat, lng));
        builder.zoom(16);
        _mapView.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    /**
     * Needs "key", "latitude" and "longitude". For a new key it also reads "icon": an empty path
     * uses the bundled map_location drawable, and any other path loads that image file and turns
     * it into a bordered circle. A new key with no "icon" entry throws at isEmpty.
     */
    private void addOverlay(Map<String, Object> data) {
        if (_mapView == null) {
            return;
        }
        String key = (String) data.get("key");
        LatLng loc = new LatLng((double) data.get("latitude"), (double) data.get("longitude"));
        // For an existing key the marker and its info window move to the new point, and the icon
        // is left unchanged.
        if (_markers.containsKey(key)) {
            Marker marker = _markers.get(key);
            marker.setPosition(loc);
            marker.updateInfoWindowPosition(loc);
        } else {
            String iconPath = (String) data.get("icon");
            BitmapDescriptor descriptor;
            if (!iconPath.isEmpty()) {
                Bitmap bitmap = BitmapDescriptorFactory.fromPath(iconPath).getBitmap();
                // Scaling to 90x90 makes the oval crop a circle. The border step then grows the
                // image to 104x104 (90 + 14).
                bitmap = Bitmap.createScaledBitmap(bitmap, 90, 90, true);
                bitmap = getOvalBitmap(bitmap);
                bitmap = getRoundeBitmapWithBorder(bitmap);
                descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            } else {
                descriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_location);
            }
            MarkerOptions option = new MarkerOptions().position(loc).icon(descriptor);
            Marker marker = (Marker)_mapView.getMap().addOverlay(option);
            // The key is stored with the marker so that later calls with the same key find it and
            // move it.
            _markers.put(key, marker);
        }
    }
    /**
     * Applies addOverlay to each entry in order. A key repeated within one list ends up at the
     * position of its last entry.
     */
    private void addOverlays(List<Map<String, Object>> list) {
        if (_mapView == null) {
            return;
        }
        for (Map<String, Object> data : list) {
            addOverlay(data);
        }
    }

    /**
     * Only the ongoing-change callback sends events, so Dart receives the current status
     * repeatedly during a drag or animation. The start and finish callbacks send nothing.
     */
    class StateListener implements BaiduMap.OnMapStatusChangeListener {
        @Override public void onMapStatusChangeStart(MapStatus mapStatus) { }
        @Override public void onMapStatusChangeStart(MapStatus mapStatus, int reason) { }
        @Override public void onMapStatusChangeFinish(MapStatus mapStatus) { }
        @Override public void onMapStatusChange(MapStatus mapStatus) {
            Map<String, Object> map = mapStatusEvent(mapStatus, "onMapStatusChange");
            if (_eventSink != null) {
                _eventSink.success(map);
            }
        }
        /**
         * Builds nested plain maps with string keys so the channel codec can send them. Each point
         * becomes {latitude, longitude}, and the bounds hold a northeast and a southwest point.
         */
        private Map<String, Object> mapStatusEvent(MapStatus mapStatus, String type) {
            Map<String, Object> map = new HashMap<>();
            map.put("type", type);
            map.put("rotate", mapStatus.rotate);
            map.put("overlook", mapStatus.overlook);
            map.put("zoom", mapStatus.zoom);
            Map northeast = new HashMap();
            Map southwest = new HashMap();

            northeast.put("latitude", mapStatus.bound.northeast.latitude);
            northeast.put("longitude", mapStatus.bound.northeast.longitude);
            southwest.put("latitude", mapStatus.bound.southwest.latitude);
            southwest.put("longitude", mapStatus.bound.southwest.longitude);

            Map bound = new HashMap();
            bound.put("northeast", northeast);
            bound.put("southwest", southwest);
            map.put("bounds", bound);
            Map target = new HashMap();
            target.put("latitude", mapStatus.target.latitude);
            target.put("longitude", mapStatus.target.longitude);
            map.put("target", target);
            return map;
        }
    }

    /**
     * Forwards plain map taps and POI taps with their coordinates, and POI taps also carry the POI
     * uid. Every callback here returns false.
     */
    class EventListener implements BaiduMap.OnMapClickListener, BaiduMap.OnMyLocationClickListener {
        @Override
        public boolean onMyLocationClick() {
            return false;
        }

        @Override
        public void onMapClick(LatLng latLng) {
            if (_eventSink == null) {
                return;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("type", "onMapClick");
            map.put("latitude", latLng.latitude);
            map.put("longitude", latLng.longitude);
            _eventSink.success(map);
        }

        @Override
        public boolean onMapPoiClick(MapPoi mapPoi) {
            if (_eventSink == null) {
                return false;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("type", "onMapPoiClick");
            map.put("latitude", mapPoi.getPosition().latitude);
            map.put("longitude", mapPoi.getPosition().longitude);
            map.put("poiUid", mapPoi.getUid());
            _eventSink.success(map);
            return false;
        }
    }

    /**
     * Each accepted fix does several things. It updates the map's my-location layer and records
     * _myLocation. It sends an "onMyLocation" event carrying the city code, city and coordinates.
     * On the first fix only, it also centers the map at zoom 16.
     */
    class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {

            // Fixes that arrive after dispose are dropped, because _mapView is null by then, and so
            // is no fix (Double.MIN_VALUE coordinates).
            if (location == null || _mapView == null || location.getLatitude() == Double.MIN_VALUE) {
                return;
            }
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(location.getDirection())
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude())
                    .build();
            _myLocation = new LatLng(location.getLatitude(), location.getLongitude());
            // The location layer shows this data only while setMyLocationEnabled(true) is in
            // effect.
            _mapView.getMap().setMyLocationData(locData);
            {
                Map<String, Object> map = new HashMap<>();
                map.put("type", "onMyLocation");
                map.put("cityCode", location.getCityCode());
                map.put("city", location.getCity());
                map.put("latitude", location.getLatitude());
                map.put("longitude", location.getLongitude());
                if (_eventSink != null) {
                    _eventSink.success(map);
                }
            }
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll).zoom(16);
                _mapView.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }
        }
    }

    /**
     * Draws an opaque oval that fills the bitmap's bounds. The source is then drawn with SRC_IN,
     * so it shows only where the oval is and the corners stay transparent. For a square input the
     * oval is a circle. The paint color matters only as the mask's alpha.
     */
    public static Bitmap getOvalBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap
                .createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
    /**
     * Places the image on a square canvas 14 px wider than its shorter side, offset by 7 px.
     * "radius" holds that side length, not a radius. The circle is then drawn with DST_ATOP.
     * Everything outside the circle becomes transparent, and the image stays where it is opaque.
     * Transparent pixels inside the circle, such as the ring around a circular image, are filled
     * from the gradient: white out to 97% of the radius, then fading to the translucent gray at
     * the edge. Example: a 90x90 input gives a 104x104 output centered at 52, with the image
     * spanning 7 to 97.
     */
    public static Bitmap getRoundeBitmapWithBorder(Bitmap bitmap) {
        int radius;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            radius = bitmap.getWidth();
        } else {
            radius = bitmap.getHeight();
        }
        int margin = 14;
        radius = radius + margin;
        Bitmap output = Bitmap
                .createBitmap(radius, radius,
                        Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        int color = Color.parseColor("#FD4141");
        Paint paint = new Paint();
        // Integer division happens before the conversion to float, so an odd side loses the half
        // pixel: a side of 105 gives a center of 52.
        float center = radius / 2;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawBitmap(bitmap, margin/2, margin/2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        paint.setShader(new RadialGradient(center, center, center, new int[] {Color.WHITE,
                Color.WHITE, Color.parseColor("#AAAAAAAA")}, new float[] { 0, 0.97f, 1 },
                Shader.TileMode.CLAMP));
        canvas.drawCircle(center, center, center, paint);
        return output;
    }
}
