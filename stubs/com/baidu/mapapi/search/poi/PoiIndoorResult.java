// Stand-in for the Baidu search SDK's PoiIndoorResult; never sent here.
package com.baidu.mapapi.search.poi;

public class PoiIndoorResult {
}
