// Stand-in for the Baidu search SDK's SuggestionSearchOption: keyword, city, optional location.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;

public class SuggestionSearchOption {
    String city;
    String keyword;
    LatLng location;

    public SuggestionSearchOption city(String city) { this.city = city; return this; }
    /** Suggestions always stay in the city. */
    public SuggestionSearchOption citylimit(boolean limit) { return this; }
    public SuggestionSearchOption keyword(String keyword) { this.keyword = keyword; return this; }
    public SuggestionSearchOption location(LatLng location) { this.location = location; return this; }
}
