// Stand-in for the Baidu search SDK's PoiDetailInfo: a place's details, from the place list.
// The list has no type, hours, page or price: those read null and 0.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiDetailInfo {
    private final Place place;

    public PoiDetailInfo(Place place) {
        this.place = place;
    }

    public String getName() { return place.name; }
    public String getUid() { return place.uid; }
    public String getAddress() { return place.address; }
    public String getArea() { return place.district; }
    public LatLng getLocation() { return place.location; }
    public String getTelephone() { return place.telephone; }
    public double getOverallRating() { return place.rating; }
    public String getType() { return null; }
    public String getShopHours() { return null; }
    public String getDetailUrl() { return null; }
    public double getPrice() { return 0; }
    public String getTag() { return place.tag; }
    public String getProvince() { return place.province; }
    public String getCity() { return place.city; }
}
