/*
 * Turns the latitude and longitude maps sent over the channel into AMap points and back.
 */
package com.cl.flutter.amap;

import com.amap.api.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts points to and from the map form Dart uses: {latitude, longitude}.
 */
class Convert {

    static LatLng toLatLng(Object o) {
        Map map = (Map) o;
        // Any Number works, so an Integer 30 becomes 30.0; a missing key fails when it is unboxed.
        return new LatLng(((Number) map.get("latitude")).doubleValue(), ((Number) map.get("longitude")).doubleValue());
    }

    static Map<String, Object> toJson(LatLng latLng) {
        Map<String, Object> map = new HashMap<>();
        map.put("latitude", latLng.latitude);
        map.put("longitude", latLng.longitude);
        return map;
    }
}
