// Stand-in for the Baidu map SDK's MyLocationConfiguration: how the location dot is drawn. The
// plain map view draws no dot, so the settings are taken and have no effect.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
    public enum LocationMode { NORMAL }

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
    }
}
