/*
 * Answers three Flutter method-channel requests through AMap search services: input tips for a
 * keyword, POI details by id, and a paged keyword POI search. The constructor registers this
 * object on its own channel and destroy unregisters it. Each request builds an AMap query, starts
 * it asynchronously and answers the pending Result from the listener callback, either with plain
 * maps and lists or with the numeric error code. POI id lookups and keyword results both pass
 * through toPoiInfo, so Dart receives one map layout for a POI either way.
 */
package com.cl.flutter.amap;

import android.app.Activity;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.IndoorData;
import com.amap.api.services.poisearch.Photo;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 高德poi搜索
 */
public class AMapPoiSearch implements MethodChannel.MethodCallHandler {
    private static final String CHANNEL = "com.cl.flutter.amap.poiSearch";
    private static final String METHOD_INPUT_TIPS = "amap#inputTips";//poi输入提示 关键字查询
    private static final String METHOD_ID_POI_SEARCH = "amap#idPosSearch"; //根据poiId 获取poi信息
    private static final String METHOD_KEYWORD_POI_SEARCH = "amap#keywordsPoiSearch";//根据关键字查询
    /**
     * Bound to the messenger in the constructor; after destroy clears the handler, calls on this
     * channel no longer reach this instance.
     */
    private final MethodChannel channel;
    /**
     * Used as the context for every Inputtips and PoiSearch built here.
     */
    private Activity activity;

    public AMapPoiSearch(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        channel = new MethodChannel(messenger, CHANNEL);
        // Registering here makes the handler live as soon as the object is constructed, with no
        // separate start call.
        channel.setMethodCallHandler(this);
    }


    /**
     * dispose
     **/
    void destroy() {
        channel.setMethodCallHandler(null);
    }

    /**
     * 根据关键字输入提示
     **/
    void inputTipsQuery(Map arguments, MethodChannel.Result result) {
        // Values are cast straight from the Dart map; a missing "cityLimit" makes the boolean
        // unboxing throw a NullPointerException before any query is sent.
        String keyword = (String) arguments.get("keyword");
        String city = (String) arguments.get("city");
        boolean cityLimit = (boolean) arguments.get("cityLimit");
        String type = (String) arguments.get("typeCode");
        InputtipsQuery inputtipsQuery = new InputtipsQuery(keyword, city);
        inputtipsQuery.setCityLimit(cityLimit);
        // Null and empty typeCode both leave the query without a type filter.
        if (!TextUtils.isEmpty(type)) {
            inputtipsQuery.setType(type);
        }
        Inputtips inputTips = new Inputtips(activity, inputtipsQuery);
        inputTips.setInputtipsListener(new Inputtips.InputtipsListener() {
            @Override
            public void onGetInputtips(List<Tip> list, int code) {
                // Each branch answers the Result through either success or error.
                if (code == AMapException.CODE_AMAP_SUCCESS) {
                    List<HashMap<String, Object>> res = new ArrayList<>();
                    for (Tip p : list) {
                        HashMap<String, Object> ret = new HashMap<>();
                        ret.put("name", p.getName());
                        // Address fields are added only for tips that carry a POI id; other tips
                        // still get name and typeCode, plus coordinates when a point exists.
                        if (!TextUtils.isEmpty(p.getPoiID())) {
                            ret.put("poiID", p.getPoiID());
                            ret.put("adCode", p.getAdcode());
                            ret.put("address", p.getAddress());
                            ret.put("district", p.getDistrict());
                        }
                        // Coordinates are optional per tip, so the Dart side must treat latitude
                        // and longitude as possibly absent.
                        if (p.getPoint() != null) {
                            ret.put("latitude", p.getPoint().getLatitude());
                            ret.put("longitude", p.getPoint().getLongitude());
                        }
                        ret.put("typeCode", p.getTypeCode());
                        res.add(ret);
                    }
                    result.success(res);
                } else {
                    // 返回错误码
                    result.error("" + code, null, null);
                }
            }
        });
        // Runs asynchronously; inputTipsQuery returns before the Result is answered.
        inputTips.requestInputtipsAsyn();
    }

    /**
     * 根据id 查询poi详细信息
     **/
    void getPoiInfo(String poiId, MethodChannel.Result result) {
        // No query object is needed because searchPOIIdAsyn below receives the id directly.
        PoiSearch poiSearch = new PoiSearch(activity, null);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int code) {
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int code) {
                // 异步查询POI详情结果 1000 为成功返回
                if (code == AMapException.CODE_AMAP_SUCCESS) {
                    // Uses the shared converter, so the reply has the same keys as each keyword
                    // search entry.
                    Map ret = toPoiInfo(poiItem);
                    result.success(ret);
                } else {
                    // 返回错误码
                    result.error("" + code, null, null);
                }
            }
        });
        poiSearch.searchPOIIdAsyn(poiId);
    }

    /**
     * 根据关键字查询
     **/
    void keywordSearch(Map arguments, MethodChannel.Result result) {
        String keyword = (String) arguments.get("keyword");
        String city = (String) arguments.get("city");
        String category = (String) arguments.get("category"); //分类
        // Like distanceSort below, these are unboxed from the map, so each of these keys must be
        // present.
        int pageNumber = (int) arguments.get("pageNumber");
        int pageSize = (int) arguments.get("pageSize");

        // An empty category is turned into null, so "" and null both search without a type filter.
        String type = category;
        if (TextUtils.isEmpty(category)) {
            type = null;
        }
        PoiSearch.Query query = new PoiSearch.Query(keyword, type, city);
        query.setPageSize(pageSize);
        query.setPageNum(pageNumber);
        query.setDistanceSort((boolean) arguments.get("distanceSort"));
        // Requests the extended result set, so detail fields that toPoiInfo reads, such as photos
        // and the POI extension, can be filled.
        query.setExtensions("all");
        //传入中心点
        if (arguments.containsKey("location")) {
            Object location = arguments.get("location");
            if (location != null) {
                LatLng target = Convert.toLatLng(location);
                query.setLocation(new LatLonPoint(target.latitude, target.longitude));
            }
        }

        PoiSearch poiSearch = new PoiSearch(activity, query);
        poiSearch.setQuery(query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int code) {
                if (code == AMapException.CODE_AMAP_SUCCESS) {
                    // Only the requested page is converted; an empty page yields an empty list
                    // reply.
                    List<PoiItem> pois = poiResult.getPois();
                    List<Map> ret = new ArrayList<>();
                    for (PoiItem p : pois) {
                        ret.add(toPoiInfo(p));
                    }
                    result.success(ret);
                } else {
                    // 返回错误码
                    result.error("" + code, null, null);
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int code) {
            }
        });
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The id search takes a bare String argument while the other two expect a map; unknown
        // method names get notImplemented.
        switch (call.method) {
            case METHOD_INPUT_TIPS:
                inputTipsQuery((Map) call.arguments, result);
                break;
            case METHOD_ID_POI_SEARCH:
                getPoiInfo((String) call.arguments, result);
                break;
            case METHOD_KEYWORD_POI_SEARCH:
                keywordSearch((Map) call.arguments, result);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * 将PoiItem转成Map
     **/
    public static Map toPoiInfo(PoiItem poiItem) {
        // Builds a flat map whose shared keys (adCode, district, address, poiID, typeCode) match
        // the input tip maps. The enter, exit, indoorData, photos, score and openTime keys appear
        // only when the source data exists, while location is always written and getLatLonPoint is
        // read without a null check.
        Map<String, Object> poiInfo = new HashMap<>();
        poiInfo.put("adCode", poiItem.getAdCode());
        poiInfo.put("district", poiItem.getAdName());
        poiInfo.put("businessArea", poiItem.getBusinessArea());
        poiInfo.put("cityCode", poiItem.getCityCode());
        poiInfo.put("city", poiItem.getCityName());
        poiInfo.put("direction", poiItem.getDirection());
        poiInfo.put("distance", poiItem.getDistance());
        poiInfo.put("email", poiItem.getEmail());
        if (poiItem.getEnter() != null) {
            // Entrance and exit points go through Convert.toJson, like location, so all three
            // share one coordinate format.
            poiInfo.put("enter", Convert.toJson(new LatLng(poiItem.getEnter().getLatitude(), poiItem.getEnter().getLongitude())));
        }
        if (poiItem.getExit() != null) {
            poiInfo.put("exit", Convert.toJson(new LatLng(poiItem.getExit().getLatitude(), poiItem.getExit().getLongitude())));
        }
        if (poiItem.getIndoorData() != null) {
            IndoorData indoorData = poiItem.getIndoorData();
            Map<String, Object> indoorDataMap = new HashMap<>();
            indoorDataMap.put("floor", indoorData.getFloor());
            indoorDataMap.put("floorName", indoorData.getFloorName());
            indoorDataMap.put("buildPoiID", indoorData.getPoiId());
            poiInfo.put("indoorData", indoorDataMap);
        }
        poiInfo.put("location", Convert.toJson(new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude())));
        List<Photo> photos = poiItem.getPhotos();
        // Null and empty photo lists both leave out the photos key.
        if (photos != null && !photos.isEmpty()) {
            List<String> photoUrls = new ArrayList<>();
            for (Photo photo : photos) {
                photoUrls.add(photo.getUrl());
            }
            poiInfo.put("photos", photoUrls);
        }
        if (poiItem.getPoiExtension() != null) {
            // Rating and opening time both come from the POI extension, so they are present or
            // absent together.
            poiInfo.put("score", poiItem.getPoiExtension().getmRating());
            poiInfo.put("openTime", poiItem.getPoiExtension().getOpentime());
        }
        poiInfo.put("poiID", poiItem.getPoiId());
        poiInfo.put("postCode", poiItem.getPostcode());
        poiInfo.put("province", poiItem.getProvinceName());
        // The snippet is exposed under the key address.
        poiInfo.put("address", poiItem.getSnippet());
        poiInfo.put("tel", poiItem.getTel());
        poiInfo.put("title", poiItem.getTitle());
        poiInfo.put("typeCode", poiItem.getTypeCode());
        poiInfo.put("typeDes", poiItem.getTypeDes());
        poiInfo.put("website", poiItem.getWebsite());
        return poiInfo;
    }
}
