// Stand-in for the Baidu map SDK's BaiduMap, a renderer's state: the status (target, zoom, the
// bounds the view shows in Web Mercator, centred in the padded area), markers, and the location
// dot's data. animateMapStatus sets the status at once and tells onMapStatusChange on the main
// thread after the call returns. A tap within 24 px of a place of the list (Place) reports
// onMapPoiClick, else onMapClick at the tapped point.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.Place;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMyLocationClickListener {
        boolean onMyLocationClick();
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12, null);
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private OnMapStatusChangeListener statusListener;
    private OnMapClickListener clickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** No dot is drawn to tap. */
    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
    }

    /**
     * Only the flag is kept and no dot is drawn, unlike the Baidu map, which shows its location
     * layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * The configuration is dropped; the Baidu map styles its location dot with it.
     */
    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }

    public Marker addOverlay(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Not an SDK member: the markers on the map. */
    public List<Marker> getMarkers() {
        return markers;
    }

    public void clear() {
        markers.clear();
    }

    public MapStatus getMapStatus() {
        LatLng sw = toLatLng(status.target, status.zoom, 0, view.getHeight());
        LatLng ne = toLatLng(status.target, status.zoom, view.getWidth(), 0);
        return new MapStatus(status.target, status.zoom, new LatLngBounds(ne, sw));
    }

    /**
     * The status changes at once with no animation, and only onMapStatusChange is reported, unlike
     * the Baidu map, which also reports onMapStatusChangeStart and onMapStatusChangeFinish around
     * a change.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            double dx = x(b.northeast.longitude) - x(b.southwest.longitude);
            double dy = y(b.southwest.latitude) - y(b.northeast.latitude);
            double fit = Math.min(innerWidth() / (dx * 256), innerHeight() / (dy * 256));
            float zoom = fit > 0 ? (float) Math.max(3, Math.min(21, Math.log(fit) / Math.log(2))) : status.zoom;
            LatLng centre = new LatLng((b.northeast.latitude + b.southwest.latitude) / 2,
                    (b.northeast.longitude + b.southwest.longitude) / 2);
            status = new MapStatus(centre, zoom, null);
        } else {
            status = update.status;
        }
        MapStatus now = getMapStatus();
        handler.post(() -> {
            if (statusListener != null) {
                statusListener.onMapStatusChange(now);
            }
        });
    }

    void tap(float px, float py) {
        if (clickListener == null) {
            return;
        }
        double world = 256 * Math.pow(2, status.zoom);
        for (Place place : Place.ALL) {
            double sx = (x(place.location.longitude) - x(status.target.longitude)) * world + centreX();
            double sy = (y(place.location.latitude) - y(status.target.latitude)) * world + centreY();
            if (Math.hypot(sx - px, sy - py) <= 24) {
                clickListener.onMapPoiClick(new MapPoi(place.location, place.uid));
                return;
            }
        }
        clickListener.onMapClick(toLatLng(status.target, status.zoom, px, py));
    }

    private LatLng toLatLng(LatLng target, float zoom, float px, float py) {
        double world = 256 * Math.pow(2, zoom);
        double wx = x(target.longitude) + (px - centreX()) / world;
        double wy = y(target.latitude) + (py - centreY()) / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
    }

    private float innerWidth() {
        return view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
    }

    private float innerHeight() {
        return view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
    }

    private float centreX() {
        return view.getPaddingLeft() + innerWidth() / 2;
    }

    private float centreY() {
        return view.getPaddingTop() + innerHeight() / 2;
    }

    /** Web Mercator, as fractions of the world's width. */
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
