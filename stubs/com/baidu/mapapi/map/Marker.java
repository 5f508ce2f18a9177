// Stand-in for the Baidu map SDK's Marker: a marker overlay on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker {
    private LatLng position;
    private LatLng infoWindowPosition;
    private final BitmapDescriptor icon;

    Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void updateInfoWindowPosition(LatLng position) {
        // Only kept; no info window is shown to move, unlike the Baidu map.
        this.infoWindowPosition = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
