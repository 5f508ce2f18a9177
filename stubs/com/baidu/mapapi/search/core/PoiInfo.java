// Stand-in for the Baidu search SDK's PoiInfo: one place of a search result.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public String name;
    public String uid;
    public String address;
    public String area;
    public LatLng location;
    /** Metres from the search centre (nearby search), else 0. */
    public int distance;
    public String province;
    public String city;
}
