// Stand-in for the Baidu search SDK's ReverseGeoCodeResult: the nearest place's address and the
// places within the radius.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    LatLng location;
    String address;
    String cityCode;
    AddressComponent addressDetail;
    List<PoiInfo> poiList;

    public LatLng getLocation() { return location; }
    public String getAddress() { return address; }
    public String getCityCode() { return cityCode; }
    public AddressComponent getAddressDetail() { return addressDetail; }
    public List<PoiInfo> getPoiList() { return poiList; }

    public static class AddressComponent {
        public String countryName;
        public String countryCode;
        public String province;
        public String city;
        public String district;
        public String adcode;
        public String street;
        public String streetNumber;
    }
}
