// Stand-in for the Baidu search SDK's PoiCitySearchOption: keyword (or tag) search in a city.
package com.baidu.mapapi.search.poi;

public class PoiCitySearchOption {
    String city;
    String keyword;
    String tag;
    int pageCapacity = 10;
    int pageNum;

    public PoiCitySearchOption city(String city) { this.city = city; return this; }
    /** Results always stay in the city. */
    public PoiCitySearchOption cityLimit(boolean limit) { return this; }
    public PoiCitySearchOption keyword(String keyword) { this.keyword = keyword; return this; }
    public PoiCitySearchOption pageCapacity(int pageCapacity) { this.pageCapacity = pageCapacity; return this; }
    public PoiCitySearchOption pageNum(int pageNum) { this.pageNum = pageNum; return this; }
    /** Results are always detailed. */
    public PoiCitySearchOption scope(int scope) { return this; }
    public PoiCitySearchOption tag(String tag) { this.tag = tag; return this; }
}
