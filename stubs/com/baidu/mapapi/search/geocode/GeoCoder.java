// Stand-in for the Baidu search SDK's GeoCoder, a server: works over the place list (Place).
// geocode finds the place in the city whose address contains the one asked; reverseGeoCode gives
// the nearest place's address within the radius and every place within it, nearest first.
// Answers come on the main thread after the call returns; no match gives RESULT_NOT_FOUND.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Place;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        GeoCodeResult result = new GeoCodeResult();
        result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        for (Place place : Place.ALL) {
            if (place.inCity(option.city) && option.address != null && place.address.contains(option.address)) {
                result.location = place.location;
                result.error = SearchResult.ERRORNO.NO_ERROR;
                break;
            }
        }
        handler.post(() -> listener.onGetGeoCodeResult(result));
        return true;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        List<PoiInfo> within = new ArrayList<>();
        for (Place place : Place.ALL) {
            if (Place.distance(option.location, place.location) <= option.radius) {
                within.add(place.toPoiInfo(option.location));
            }
        }
        within.sort(Comparator.comparingInt(p -> p.distance));
        if (within.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            Place nearest = Place.nearest(option.location);
            ReverseGeoCodeResult.AddressComponent a = new ReverseGeoCodeResult.AddressComponent();
            a.countryName = Place.COUNTRY;
            a.countryCode = Place.COUNTRY_CODE;
            a.province = nearest.province;
            a.city = nearest.city;
            a.district = nearest.district;
            a.adcode = nearest.adcode;
            a.street = nearest.street;
            a.streetNumber = nearest.streetNumber;
            result.addressDetail = a;
            result.location = option.location;
            result.address = nearest.address;
            result.cityCode = nearest.cityCode;
            result.poiList = within;
        }
        handler.post(() -> listener.onGetReverseGeoCodeResult(result));
        return true;
    }
}
