/*
 * Connects a Flutter method channel to the AMap geocoding service. Forward geocoding turns an
 * address and a city into candidate coordinates, and reverse geocoding turns a point into a
 * detailed address. onMethodCall sends each call by name to geocode or regeocode. Each of these
 * builds a query, starts an asynchronous GeocodeSearch, and answers the waiting Flutter result
 * from the search listener. A successful response is flattened into plain maps and lists that the
 * channel codec can send, and any other status becomes an error. The constructor registers the
 * handler and destroy removes it.
 */
package com.cl.flutter.amap;

import android.app.Activity;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.AoiItem;
import com.amap.api.services.geocoder.BusinessArea;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.StreetNumber;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handle Geocode API
 */
class AMapGeocode
        implements MethodChannel.MethodCallHandler
{
    /**
     * The Dart side must open a MethodChannel with this same name for its calls to reach this
     * handler.
     */
    private static final String CHANNEL = "com.cl.flutter.amap.geocode";

    /**
     * These names are matched in onMethodCall, and any other method name is answered with
     * notImplemented.
     */
    private static final String METHOD_GEOCODE = "amap#geocode";
    private static final String METHOD_REGEOCODE = "amap#regeocode";

    /**
     * The activity is the context for the new GeocodeSearch that each call creates.
     */
    private final Activity activity;
    private final MethodChannel channel;

    /**
     * Initialize
     */
    AMapGeocode(Activity activity, BinaryMessenger messenger)
    {
        this.activity = activity;
        channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(this);
    }

    /**
     * Calls stop reaching this object once the handler is removed, but searches already started
     * still answer their results from their listeners.
     */
    void destroy()
    {
        channel.setMethodCallHandler(null);
    }

    @SuppressWarnings("unchecked")
    void geocode(Map<String, Object> arguments, final MethodChannel.Result result)
    {
        // The argument map must hold string values under "address" and "city", because any other
        // value type fails the cast.
        String address = (String) arguments.get("address");
        String city = (String) arguments.get("city");
        final GeocodeQuery query = new GeocodeQuery(address, city);
        // A separate search object per call gives each request its own listener, so overlapping
        // calls cannot overwrite each other's callback.
        GeocodeSearch search = new GeocodeSearch(activity);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            // This search only issues a forward query, so the reverse callback is left empty.
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) { }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
                if (rCode == AMapException.CODE_AMAP_SUCCESS)
                {
                    List<Map> searchResult = buildGeocodeResult(geocodeResult);
                    result.success(searchResult);
                }
                else
                {
                    // The status number is turned into text by concatenating it with an empty
                    // string, and it is sent with no message or details.
                    result.error(rCode + "", null, null);
                }
            }
        });
        // The call returns at once, and the pending result is answered later from
        // onGeocodeSearched.
        search.getFromLocationNameAsyn(query);
    }

    @SuppressWarnings("unchecked")
    void regeocode(Map<String, Object> arguments, final MethodChannel.Result result)
    {
        // Convert.toLatLng reads the point from the same argument map, and "radius" must be
        // present as an Integer or the unboxing cast fails.
        LatLng point = Convert.toLatLng(arguments);
        int radius = (int) arguments.get("radius");
        final RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(point.latitude, point.longitude), radius, "autonavi");
        // poiType is optional and is only set when its key is present in the arguments.
        if (arguments.containsKey("poiType")) query.setPoiType((String) arguments.get("poiType"));
        // Setting extensions to "all" asks for the extended reply whose AOIs, business areas and
        // POIs buildRegeocodeResult reads.
        query.setExtensions("all");
        GeocodeSearch search = new GeocodeSearch(activity);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                if (rCode == AMapException.CODE_AMAP_SUCCESS)
                {
                    Map searchResult = buildRegeocodeResult(regeocodeResult);
                    result.success(searchResult);
                }
                else
                {
                    result.error(rCode + "", null, null);
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) { }
        });
        search.getFromLocationAsyn(query);
    }

    /**
     * Arguments are cast to a map without checking, so both methods expect Dart to send a map.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result)
    {
        switch (call.method)
        {
            case METHOD_GEOCODE:
                geocode((Map<String, Object>) call.arguments, result);
                break;
            case METHOD_REGEOCODE:
                regeocode((Map<String, Object>) call.arguments, result);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Each address becomes one LinkedHashMap, so keys keep their insertion order, and the list
     * follows the service's order. For example, two matches give a two-element list, and no
     * matches give an empty list.
     */
    private List<Map> buildGeocodeResult(GeocodeResult geocodeResult)
    {
        List<Map> searchResult = new ArrayList<>();
        List<GeocodeAddress> geocodeAddressList = geocodeResult.getGeocodeAddressList();
        for (GeocodeAddress address : geocodeAddressList)
        {
            Map addressMap = new LinkedHashMap();
            addressMap.put("latitude", address.getLatLonPoint().getLatitude());
            addressMap.put("longitude", address.getLatLonPoint().getLongitude());
            addressMap.put("country", address.getCountry());
            addressMap.put("province", address.getProvince());
            addressMap.put("city", address.getCity());
            addressMap.put("district", address.getDistrict());
            addressMap.put("level", address.getLevel());
            addressMap.put("adCode", address.getAdcode());
            addressMap.put("building", address.getBuilding());
            addressMap.put("address", address.getFormatAddress());
            addressMap.put("neighborhood", address.getNeighborhood());
            addressMap.put("postcode", address.getPostcode());
            addressMap.put("township", address.getTownship());
            searchResult.add(addressMap);
        }
        return searchResult;
    }

    /**
     * The reverse result is flattened into one HashMap, with nested lists for "aois",
     * "businessArea" and "pois" and a nested map for "streetInfo". Key order is not kept here,
     * unlike in the geocode list.
     */
    private Map buildRegeocodeResult(RegeocodeResult regeocodeResult)
    {
        RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
        Map regeocodeResultMap = new HashMap();

        regeocodeResultMap.put("adCode", regeocodeAddress.getAdCode());

        List<Map> aois = new ArrayList<>();
        for (AoiItem aoiItem : regeocodeAddress.getAois())
        {
            Map aoiMap = new HashMap();
            aoiMap.put("adCode", aoiItem.getAdCode());
            aoiMap.put("area", aoiItem.getAoiArea());
            // When an AOI has no center point, the latitude and longitude keys are left out rather
            // than set to null.
            if (aoiItem.getAoiCenterPoint() != null)
            {
                aoiMap.put("latitude", aoiItem.getAoiCenterPoint().getLatitude());
                aoiMap.put("longitude", aoiItem.getAoiCenterPoint().getLongitude());
            }
            aoiMap.put("aoiID", aoiItem.getAoiId());
            aoiMap.put("name", aoiItem.getAoiName());
            aois.add(aoiMap);
        }
        regeocodeResultMap.put("aois", aois);
        regeocodeResultMap.put("building", regeocodeAddress.getBuilding());

        List<Map> businessAreaMapList = new ArrayList();
        for (BusinessArea businessArea : regeocodeAddress.getBusinessAreas())
        {
            Map businessAreaMap = new HashMap();
            // Business areas follow the same rule: no center point means no coordinate keys.
            if (businessArea.getCenterPoint() != null)
            {
                businessAreaMap.put("latitude", businessArea.getCenterPoint().getLatitude());
                businessAreaMap.put("longitude", businessArea.getCenterPoint().getLongitude());
            }
            businessAreaMap.put("name", businessArea.getName());
            businessAreaMapList.add(businessAreaMap);
        }
        regeocodeResultMap.put("businessArea", businessAreaMapList);

        regeocodeResultMap.put("city", regeocodeAddress.getCity());
        regeocodeResultMap.put("cityCode", regeocodeAddress.getCityCode());
        regeocodeResultMap.put("country", regeocodeAddress.getCountry());
        regeocodeResultMap.put("countryCode", regeocodeAddress.getCountryCode());
        regeocodeResultMap.put("district", regeocodeAddress.getDistrict());
        regeocodeResultMap.put("address", regeocodeAddress.getFormatAddress());
        regeocodeResultMap.put("neighborhood", regeocodeAddress.getNeighborhood());

        List<Map> poiMapList = new ArrayList<>();
        for (PoiItem poiItem : regeocodeAddress.getPois())
        {
            // POIs go through the same converter the POI search uses, so they have that
            // converter's map shape.
            poiMapList.add(AMapPoiSearch.toPoiInfo(poiItem));
        }
        regeocodeResultMap.put("pois", poiMapList);

        regeocodeResultMap.put("province", regeocodeAddress.getProvince());

        // streetInfo is always added, as an empty map when there is no street number, so Dart
        // receives {} rather than null.
        Map streetInfo = new HashMap();
        StreetNumber streetNumber = regeocodeAddress.getStreetNumber();
        if (streetNumber != null)
        {
            streetInfo.put("direction", streetNumber.getDirection());
            streetInfo.put("distance", streetNumber.getDistance());

            if (streetNumber.getLatLonPoint() != null)
            {
                streetInfo.put("latitude", streetNumber.getLatLonPoint().getLatitude());
                streetInfo.put("longitude", streetNumber.getLatLonPoint().getLongitude());
            }

            streetInfo.put("number", streetNumber.getNumber());
            streetInfo.put("street", streetNumber.getStreet());
        }
        regeocodeResultMap.put("streetInfo", streetInfo);

        regeocodeResultMap.put("townCode", regeocodeAddress.getTowncode());
        regeocodeResultMap.put("township", regeocodeAddress.getTownship());

        return regeocodeResultMap;
    }
}
