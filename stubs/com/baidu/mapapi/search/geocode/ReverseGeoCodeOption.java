// Stand-in for the Baidu search SDK's ReverseGeoCodeOption: the point and the radius in metres.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    LatLng location;
    int radius;

    public ReverseGeoCodeOption location(LatLng location) {
        this.location = location;
        return this;
    }

    public ReverseGeoCodeOption radius(int radius) {
        this.radius = radius;
        return this;
    }
}
