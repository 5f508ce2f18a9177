// Stand-in for the Baidu search SDK's SuggestionResult: the places suggested for a keyword.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.Place;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class SuggestionResult extends SearchResult {
    List<SuggestionInfo> suggestions;

    public List<SuggestionInfo> getAllSuggestions() {
        return suggestions;
    }

    public static class SuggestionInfo {
        final Place place;

        SuggestionInfo(Place place) {
            this.place = place;
        }

        public String getKey() { return place.name; }
        public String getCity() { return place.city; }
        public String getDistrict() { return place.district; }
        public LatLng getPt() { return place.location; }
        public String getUid() { return place.uid; }
        public String getAddress() { return place.address; }
    }
}
