// Stand-in for the Baidu map SDK's MapPoi: a place of the list tapped on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
    private final LatLng position;
    private final String uid;

    MapPoi(LatLng position, String uid) {
        this.position = position;
        this.uid = uid;
    }

    public LatLng getPosition() { return position; }
    public String getUid() { return uid; }
}
