/*
 * Runs asynchronous Baidu geocoding, reverse geocoding, keyword suggestion and POI searches for
 * Flutter method calls, and answers each call with plain maps or lists. Every request method first
 * queues its MethodChannel.Result on the matching listener, then starts the SDK request. When the
 * SDK replies, that listener removes the oldest waiting Result and answers it with either an error
 * or converted data. Replies are therefore matched to callers in first-in, first-out order within
 * each queue. Each listener keeps its own queue or queues, so different kinds of request never
 * take each other's Results.
 */
package com.cl.baidu_map_flutter;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiBoundSearchOption;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchOption;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

class BaiduMap {
    private PoiSearch poiSearch;
    private PoiSearchListener poiSearchListener;
    private SuggestionSearch suggestionSearch;
    private SuggestionListener suggestionListener;
    private GeoCoder geoCoder;
    private GeoCoderListener geoCoderListener;

    /**
     * Each search client is given one long-lived listener, and that listener owns the
     * pending-result queues. Without the listener being set, replies would have nowhere to go and
     * callers would never be answered.
     */
    BaiduMap(Context context) {
        poiSearch = PoiSearch.newInstance();
        poiSearchListener = new PoiSearchListener();
        poiSearch.setOnGetPoiSearchResultListener(poiSearchListener);

        suggestionSearch = SuggestionSearch.newInstance();
        suggestionListener = new SuggestionListener();
        suggestionSearch.setOnGetSuggestionResultListener(suggestionListener);

        geoCoder = GeoCoder.newInstance();
        geoCoderListener = new GeoCoderListener();
        geoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
    }

    /**
     * Reads the optional city and the address from the call arguments and asks the geocoder for
     * their coordinates. The caller is answered later, in onGetGeoCodeResult.
     */
    void geocode(Map<String, Object> data, MethodChannel.Result result) {
        GeoCodeOption geoCodeOption = new GeoCodeOption()
                .city((String) data.get("city"))
                .address((String) data.get("address"));
        // The Result is queued before the request is sent, so the listener will find it whenever
        // the reply arrives.
        geoCoderListener.waitCallbacks.add(result);
        geoCoder.geocode(geoCodeOption);
    }

    void reverseGeocode(Map<String, Object> data, MethodChannel.Result result) {
        // The casts unbox to double, so a missing or null latitude or longitude throws before any
        // Result is queued.
        LatLng latLng = new LatLng((Double) data.get("latitude"), (Double) data.get("longitude"));
        // The search radius is fixed at 500 and is not read from the caller's arguments.
        ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption()
                .location(latLng)
                .radius(500);
        geoCoderListener.waitReverseCallbacks.add(result);
        geoCoder.reverseGeoCode(reverseGeoCodeOption);
    }

    void searchSuggestions(Map<String, Object> data, MethodChannel.Result result) {
        SuggestionSearchOption option = new SuggestionSearchOption()
                .city((String) data.get("city"))
                .citylimit(true)
                .keyword((String) data.get("keyword"));

        // A location bias is added only when both coordinates are present; if only one key is
        // sent, it is ignored.
        if (data.containsKey("latitude") && data.containsKey("longitude")) {
            // The value is cast straight to double, so Flutter must send the coordinates as
            // doubles. For example, 30.0 works, but a Dart int such as 30 arrives as an Integer
            // and fails the cast.
            option = option.location(new LatLng((double) data.get("latitude"), (double) data.get("longitude")));
        }

        suggestionListener.waitCallbacks.add(result);
        suggestionSearch.requestSuggestion(option);
    }

    void searchInCity(Map<String, Object> data, MethodChannel.Result result) {
        // Results are limited to the named city. pageCapacity and pageNum are unboxed into int
        // parameters, so both must be present.
        PoiCitySearchOption citySearchOption = new PoiCitySearchOption()
                .city((String) data.get("city"))
                .cityLimit(true)
                .keyword((String) data.get("keyword"))
                .pageCapacity((Integer) data.get("pageCapacity"))
                .pageNum((Integer) data.get("pageNum"))
                .scope(2) // 详细
                .tag((String) data.get("tag"));

        poiSearchListener.waitCallbacks.add(result);
        poiSearch.searchInCity(citySearchOption);
    }

    /**
     * Searches around a point within the caller's radius. latitude, longitude, pageCapacity,
     * pageNum and radius are all required, because each is unboxed.
     */
    void searchNearby(Map<String, Object> data, MethodChannel.Result result) {
        PoiNearbySearchOption nearbySearchOption = new PoiNearbySearchOption()
                .keyword((String) data.get("keyword"))
                .location(new LatLng((Double) data.get("latitude"), (Double) data.get("longitude")))
                .pageCapacity((Integer) data.get("pageCapacity"))
                .pageNum((Integer) data.get("pageNum"))
                .scope(2) // 详细
                .radius((Integer) data.get("radius"));

        poiSearchListener.waitCallbacks.add(result);
        poiSearch.searchNearby(nearbySearchOption);
    }

    void searchInBounds(Map<String, Object> data, MethodChannel.Result result) {
        // The two points can be any pair of opposite corners. The builder includes both, so
        // a=(31.0, 121.5) and b=(30.0, 121.0) give the same box as they would if swapped.
        LatLng a = new LatLng((Double) data.get("aLatitude"), (Double) data.get("aLongitude"));
        LatLng b = new LatLng((Double) data.get("bLatitude"), (Double) data.get("bLongitude"));
        LatLngBounds bound = new LatLngBounds.Builder().include(a).include(b).build();
        PoiBoundSearchOption boundSearchOption = new PoiBoundSearchOption()
                .bound(bound)
                .keyword((String) data.get("keyword"))
                .pageCapacity((Integer) data.get("pageCapacity"))
                .pageNum((Integer) data.get("pageNum"))
                .scope(2); // 详细
        // Bound searches share the list-result queue with city and nearby searches, because all
        // three reply through onGetPoiResult.
        poiSearchListener.waitCallbacks.add(result);
        poiSearch.searchInBound(boundSearchOption);
    }

    /**
     * id is the whole call argument, a single POI uid string. Detail requests use their own queue
     * because their replies come through a different callback.
     */
    void poiDetail(String id, MethodChannel.Result result) {
        PoiDetailSearchOption detailSearchOption = new PoiDetailSearchOption().poiUids(id);
        poiSearchListener.waitDetailCallbacks.add(result);
        poiSearch.searchPoiDetail(detailSearchOption);
    }

    /**
     * Splits pending POI Results into list searches and detail searches. Each callback then takes
     * only from the queue its kind of reply belongs to.
     */
    class PoiSearchListener implements OnGetPoiSearchResultListener {
        final Queue<MethodChannel.Result> waitCallbacks = new LinkedList<>();
        final Queue<MethodChannel.Result> waitDetailCallbacks = new LinkedList<>();

        @Override
        public void onGetPoiResult(PoiResult poiResult) {
            // A reply that arrives with no Result waiting is dropped, so no call is answered
            // twice.
            if (waitCallbacks.isEmpty()) {
                return;
            }
            MethodChannel.Result result = waitCallbacks.remove();
            // Any SDK error code other than NO_ERROR becomes a "failed" error. The Result is
            // removed from the queue in either case.
            if (poiResult.error != SearchResult.ERRORNO.NO_ERROR) {
                result.error(General.failedCode, "查询失败", null);
            } else {
                List<PoiInfo> allPoi = poiResult.getAllPoi();
                int pageNum = poiResult.getCurrentPageNum();
                int totalPage = poiResult.getTotalPageNum();
                // Each PoiInfo is converted with ResponseConvert, and the page data is wrapped as
                // {pageNum, totalPage, datas}. For example, page 0 of 3 gives pageNum 0 and
                // totalPage 3.
                List<Map<String, Object>> datas = ArrayUtil.map(allPoi, ResponseConvert::apply);
                Map<String, Object> data = new HashMap<>();
                data.put("pageNum", pageNum);
                data.put("totalPage", totalPage);
                data.put("datas", datas);

                result.success(data);
            }
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailSearchResult detailSearchResult) {
            if (waitDetailCallbacks.isEmpty()) {
                return;
            }
            MethodChannel.Result result = waitDetailCallbacks.remove();
            if (detailSearchResult.error != SearchResult.ERRORNO.NO_ERROR) {
                result.error(General.failedCode, "查询失败", null);
            } else {
                // On success the caller gets a list of converted detail entries rather than a
                // single map.
                List<Map<String, Object>> data = ArrayUtil.map(detailSearchResult.getPoiDetailInfoList(), ResponseConvert::apply);
                result.success(data);
            }
        }

        /**
         * This overload is left empty; detail calls are completed only by the
         * PoiDetailSearchResult callback above.
         */
        @Override
        public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
        }

        @Override
        public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {
        }
    }

    /**
     * Holds the Results waiting for suggestion replies, answered one per reply in request order.
     */
    class SuggestionListener implements OnGetSuggestionResultListener {
        final Queue<MethodChannel.Result> waitCallbacks = new LinkedList<>();

        @Override
        public void onGetSuggestionResult(SuggestionResult suggestionResult) {
            if (waitCallbacks.isEmpty()) {
                return;
            }
            MethodChannel.Result result = waitCallbacks.remove();
            if (suggestionResult.error != SearchResult.ERRORNO.NO_ERROR) {
                result.error(General.failedCode, "查询失败", null);
            } else {
                // Each suggestion entry is converted by ResponseConvert, and the results are
                // returned as a list.
                result.success(ArrayUtil.map(suggestionResult.getAllSuggestions(), ResponseConvert::apply));
            }
        }
    }

    /**
     * Keeps separate queues for forward and reverse geocoding, because the SDK reports the two
     * through different callbacks on the same listener.
     */
    class GeoCoderListener implements OnGetGeoCoderResultListener {
        final Queue<MethodChannel.Result> waitCallbacks = new LinkedList<>();
        final Queue<MethodChannel.Result> waitReverseCallbacks = new LinkedList<>();

        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
            if (waitCallbacks.isEmpty()) {
                return;
            }
            MethodChannel.Result result = waitCallbacks.remove();
            // A null result or a missing location is reported as a failure before the error code
            // is checked. This means a successful reply always carries coordinates.
            if (geoCodeResult == null || geoCodeResult.getLocation() == null) {
                // 获取地址错误
                result.error(General.failedCode, "获取地址坐标失败", null);
            } else {
                if (geoCodeResult == null || geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                    result.error(General.failedCode, "获取地址坐标失败", null);
                } else {
                    double latitude = geoCodeResult.getLocation().latitude;//纬度
                    double longitude = geoCodeResult.getLocation().longitude;//经度
                    Map<String, Object> data = new HashMap<>();
                    data.put("latitude", latitude);
                    data.put("longitude", longitude);
                    // The caller receives {latitude, longitude} as doubles.
                    result.success(data);
                }
            }
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
            if (waitReverseCallbacks.isEmpty()) {
                return;
            }
            MethodChannel.Result result = waitReverseCallbacks.remove();
            // A null reply or any error code is answered with a "failed" error. Otherwise the
            // whole reverse result is converted to a map by ResponseConvert.
            if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                result.error(General.failedCode, "获取地址失败", null);
            } else {
                result.success(ResponseConvert.apply(reverseGeoCodeResult));
            }
        }
    }
}
