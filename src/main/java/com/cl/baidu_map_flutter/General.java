/*
 * Holds the error code and gcj02 coordinate settings used by the map SDK and the trace SDK alike.
 */
package com.cl.baidu_map_flutter;

import com.baidu.mapapi.CoordType;

//百度地图坐标系映射相关值
public class General {
    final static String failedCode = "failed";
    final static String coordTypeName = "gcj02";
    final static CoordType coordType = CoordType.GCJ02;
    final static com.baidu.trace.model.CoordType traceCoordType = com.baidu.trace.model.CoordType.gcj02;

    private General() {
    }
}
