// Stand-in for the Baidu search SDK's SuggestionSearch, a server: the places of the place list
// (Place) in the city whose names contain the keyword, nearest first when a location is given.
// Answers come on the main thread after the call returns; no match gives RESULT_NOT_FOUND.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Place;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Comparator;

public class SuggestionSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        SuggestionResult result = new SuggestionResult();
        result.suggestions = new ArrayList<>();
        for (Place place : Place.ALL) {
            if (place.inCity(option.city) && option.keyword != null && place.name.contains(option.keyword)) {
                result.suggestions.add(new SuggestionResult.SuggestionInfo(place));
            }
        }
        if (option.location != null) {
            result.suggestions.sort(Comparator.comparingDouble(s -> Place.distance(option.location, s.getPt())));
        }
        if (result.suggestions.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        }
        handler.post(() -> listener.onGetSuggestionResult(result));
        return true;
    }
}
