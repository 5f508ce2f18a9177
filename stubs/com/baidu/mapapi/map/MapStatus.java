// Stand-in for the Baidu map SDK's MapStatus: what the map shows. The plain view neither rotates
// nor tilts, so rotate and overlook stay 0.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatus {
    public final float rotate;
    public final float overlook;
    public final float zoom;
    public final LatLng target;
    public final LatLngBounds bound;

    MapStatus(LatLng target, float zoom, LatLngBounds bound) {
        this.rotate = 0;
        this.overlook = 0;
        this.zoom = zoom;
        this.target = target;
        this.bound = bound;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;

        public Builder target(LatLng target) { this.target = target; return this; }
        public Builder zoom(float zoom) { this.zoom = zoom; return this; }

        public MapStatus build() {
            return new MapStatus(target, zoom, null);
        }
    }
}
