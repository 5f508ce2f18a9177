// Stand-in for the Baidu search SDK's older PoiDetailResult; never sent here.
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
