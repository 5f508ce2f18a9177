/*
 * Flattens Baidu location, geocoding, search and trace SDK objects into String-keyed HashMaps so
 * they can be sent over a Flutter method channel, with one static apply overload per source type.
 * The overloads reuse the same key names (latitude, longitude, address, city and so on), so a
 * consumer can read shared fields from any of them. The reverse geocode overload also nests a
 * poiList built from the PoiInfo overload. No overload keeps state, and each call builds a fresh
 * map.
 */
package com.cl.baidu_map_flutter;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiDetailInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.trace.api.entity.EntityInfo;
import com.baidu.trace.api.entity.LatestLocation;

import java.util.HashMap;
import java.util.Map;

public class ResponseConvert {

    /**
     * Private constructor: the class only offers static conversions and is never instantiated.
     */
    private ResponseConvert() {
    }

    /**
     * The keys match the reverse geocode overload below, so a device fix and a geocoded point read
     * the same on the receiving side. Values are copied as returned, including any null strings.
     */
    static Map<String, Object> apply(BDLocation bdLocation) {
        Map<String, Object> result = new HashMap<>();
        result.put("latitude", bdLocation.getLatitude());
        result.put("longitude", bdLocation.getLongitude());
        result.put("address", bdLocation.getAddrStr());
        result.put("country", bdLocation.getCountry());
        result.put("countryCode", bdLocation.getCountryCode());
        result.put("province", bdLocation.getProvince());
        result.put("city", bdLocation.getCity());
        result.put("cityCode", bdLocation.getCityCode());
        result.put("district", bdLocation.getDistrict());
        result.put("adCode", bdLocation.getAdCode());
        result.put("street", bdLocation.getStreet());
        result.put("streetNumber", bdLocation.getStreetNumber());

        return result;
    }

    /**
     * Address and cityCode come from the result itself, while country, province, street and the
     * other parts come from getAddressDetail. Both the location and the address detail are
     * dereferenced without a check, so they must be non-null.
     */
    static Map<String, Object> apply(ReverseGeoCodeResult reverseGeoCodeResult) {
        ReverseGeoCodeResult.AddressComponent addressDetail = reverseGeoCodeResult.getAddressDetail();
        Map<String, Object> result = new HashMap<>();
        result.put("latitude", reverseGeoCodeResult.getLocation().latitude);
        result.put("longitude", reverseGeoCodeResult.getLocation().longitude);
        result.put("address", reverseGeoCodeResult.getAddress());
        result.put("country", addressDetail.countryName);
        result.put("countryCode", addressDetail.countryCode);
        result.put("province", addressDetail.province);
        result.put("city", addressDetail.city);
        result.put("cityCode", reverseGeoCodeResult.getCityCode());
        result.put("district", addressDetail.district);
        result.put("adCode", addressDetail.adcode);
        result.put("street", addressDetail.street);
        result.put("streetNumber", addressDetail.streetNumber);

        // The POI list is handed to ArrayUtil.map together with the PoiInfo overload, and whatever
        // it returns is stored under poiList.
        result.put("poiList", ArrayUtil.map(reverseGeoCodeResult.getPoiList(), ResponseConvert::apply));

        return result;
    }

    /**
     * Summary form of a POI: distance is copied as the SDK field holds it. The location must be
     * non-null because its coordinates are read directly.
     */
    static Map<String, Object> apply(PoiInfo poiInfo) {
        Map<String, Object> result = new HashMap<>();
        result.put("name", poiInfo.name);
        result.put("uid", poiInfo.uid);
        result.put("address", poiInfo.address);
        result.put("area", poiInfo.area);
        result.put("latitude", poiInfo.location.latitude);
        result.put("longitude", poiInfo.location.longitude);
        result.put("distance", poiInfo.distance);
        result.put("province", poiInfo.province);
        result.put("city", poiInfo.city);
        return result;
    }

    /**
     * Detailed form of a POI: it adds telephone, rating, type, opening hours, URL, price and tag
     * to the summary keys, but has no distance entry.
     */
    static Map<String, Object> apply(PoiDetailInfo poiDetailInfo) {
        Map<String, Object> result = new HashMap<>();
        result.put("name", poiDetailInfo.getName());
        result.put("uid", poiDetailInfo.getUid());
        result.put("address", poiDetailInfo.getAddress());
        result.put("area", poiDetailInfo.getArea());
        result.put("latitude", poiDetailInfo.getLocation().latitude);
        result.put("longitude", poiDetailInfo.getLocation().longitude);
        result.put("telephone", poiDetailInfo.getTelephone());
        result.put("overallRating", poiDetailInfo.getOverallRating());
        result.put("type", poiDetailInfo.getType());
        result.put("shopHours", poiDetailInfo.getShopHours());

        result.put("detailUrl", poiDetailInfo.getDetailUrl());
        result.put("price", poiDetailInfo.getPrice());
        result.put("tag", poiDetailInfo.getTag());
        result.put("province", poiDetailInfo.getProvince());
        result.put("city", poiDetailInfo.getCity());
        return result;
    }


    /**
     * A suggestion may carry no point. In that case latitude and longitude are left out of the map
     * rather than stored as null, so the receiver must check that the keys exist.
     */
    static Map<String, Object> apply(SuggestionResult.SuggestionInfo suggestionInfo) {
        Map<String, Object> result = new HashMap<>();
        result.put("key", suggestionInfo.getKey());
        result.put("city", suggestionInfo.getCity());
        result.put("district", suggestionInfo.getDistrict());
        LatLng latLng = suggestionInfo.getPt();
        if(latLng != null) {
            result.put("latitude", latLng.latitude);
            result.put("longitude", latLng.longitude);
        }

        result.put("uid", suggestionInfo.getUid());
        result.put("address", suggestionInfo.getAddress());
        return result;
    }

    /**
     * Trace entity: coordinates and time are read from the entity's latest location, which must be
     * present.
     */
    static Map<String, Object> apply(EntityInfo entityInfo) {
        Map<String, Object> result = new HashMap<>();
        result.put("entityName", entityInfo.getEntityName());
        LatestLocation latestLocation = entityInfo.getLatestLocation();
        result.put("latitude", latestLocation.getLocation().getLatitude());
        result.put("longitude", latestLocation.getLocation().getLongitude());
        result.put("locationTime", latestLocation.getLocTime());
        return result;
    }

    /**
     * Latest location on its own: unlike the entity overload, it carries floor and distance but no
     * time.
     */
    static Map<String, Object> apply(LatestLocation latestLocation) {
        Map<String, Object> result = new HashMap<>();
        result.put("latitude", latestLocation.getLocation().getLatitude());
        result.put("longitude", latestLocation.getLocation().getLongitude());
        result.put("floor", latestLocation.getFloor());
        result.put("distance", latestLocation.getDistance());
        return result;
    }
}
