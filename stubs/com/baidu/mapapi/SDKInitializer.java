// Stand-in for the Baidu map SDK's SDKInitializer: keeps the application context, through which
// the marker images are read. No key check; coordinates are taken as given.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void initialize(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Ignored; the Baidu SDK sets the map's coordinate type here.
     */
    public static void setCoordType(CoordType coordType) {
    }

    /** Not an SDK member: the context given to initialize. */
    public static Context getContext() {
        return context;
    }
}
