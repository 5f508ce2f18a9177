// Stand-in for the Baidu search SDK's PoiSearch, a server: searches the place list (Place) by
// keyword (name or tag) in a city, within a radius (nearest first, distance filled) or inside a
// box, one page at a time (pageNum from 0); details by uid. Answers come on the main thread after
// the call returns; no match gives RESULT_NOT_FOUND.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Place;
import com.baidu.mapapi.search.core.PoiDetailInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        List<PoiInfo> found = new ArrayList<>();
        for (Place place : Place.ALL) {
            if (place.inCity(option.city) && place.matches(option.keyword)
                    && (option.tag == null || place.tag.contains(option.tag))) {
                found.add(place.toPoiInfo(null));
            }
        }
        return answer(found, option.pageNum, option.pageCapacity);
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        List<PoiInfo> found = new ArrayList<>();
        for (Place place : Place.ALL) {
            if (place.matches(option.keyword) && Place.distance(option.location, place.location) <= option.radius) {
                found.add(place.toPoiInfo(option.location));
            }
        }
        found.sort(Comparator.comparingInt(p -> p.distance));
        return answer(found, option.pageNum, option.pageCapacity);
    }

    public boolean searchInBound(PoiBoundSearchOption option) {
        List<PoiInfo> found = new ArrayList<>();
        for (Place place : Place.ALL) {
            if (place.matches(option.keyword) && option.bound.contains(place.location)) {
                found.add(place.toPoiInfo(null));
            }
        }
        return answer(found, option.pageNum, option.pageCapacity);
    }

    public boolean searchPoiDetail(PoiDetailSearchOption option) {
        PoiDetailSearchResult result = new PoiDetailSearchResult();
        result.infos = new ArrayList<>();
        List<String> uids = Arrays.asList(String.valueOf(option.uids).split(","));
        for (Place place : Place.ALL) {
            if (uids.contains(place.uid)) {
                result.infos.add(new PoiDetailInfo(place));
            }
        }
        if (result.infos.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        }
        handler.post(() -> listener.onGetPoiDetailResult(result));
        return true;
    }

    /**
     * Always reports true, whereas the Baidu SDK returns false when a request cannot be sent.
     */
    private boolean answer(List<PoiInfo> found, int pageNum, int pageCapacity) {
        PoiResult result = new PoiResult();
        if (found.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            int from = Math.min(found.size(), pageNum * pageCapacity);
            result.allPoi = found.subList(from, Math.min(found.size(), from + pageCapacity));
            result.currentPageNum = pageNum;
            result.totalPageNum = (found.size() + pageCapacity - 1) / pageCapacity;
        }
        handler.post(() -> listener.onGetPoiResult(result));
        return true;
    }
}
