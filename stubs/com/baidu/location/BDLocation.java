// Stand-in for the Baidu location SDK's BDLocation: a fix of Android's LocationManager, or
// Double.MIN_VALUE (4.9E-324) coordinates for no fix; with an address asked, the nearest place's (Place).
package com.baidu.location;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.Place;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final float direction;
    private final Place place;

    BDLocation(Location fix, boolean needAddress) {
        // The Android fix's degrees are kept unconverted, whereas the Baidu SDK's BDLocation gives
        // coordinates in the type set on its location client, such as GCJ02 or BD09.
        latitude = fix == null ? Double.MIN_VALUE : fix.getLatitude();
        longitude = fix == null ? Double.MIN_VALUE : fix.getLongitude();
        radius = fix == null ? 0 : fix.getAccuracy();
        direction = fix == null ? 0 : fix.getBearing();
        place = fix != null && needAddress ? Place.nearest(new LatLng(latitude, longitude)) : null;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public float getDirection() { return direction; }
    public String getAddrStr() { return place == null ? null : place.address; }
    public String getCountry() { return place == null ? null : Place.COUNTRY; }
    public String getCountryCode() { return place == null ? null : Place.COUNTRY_CODE; }
    public String getProvince() { return place == null ? null : place.province; }
    public String getCity() { return place == null ? null : place.city; }
    public String getCityCode() { return place == null ? null : place.cityCode; }
    public String getDistrict() { return place == null ? null : place.district; }
    public String getAdCode() { return place == null ? null : place.adcode; }
    public String getStreet() { return place == null ? null : place.street; }
    public String getStreetNumber() { return place == null ? null : place.streetNumber; }
}
