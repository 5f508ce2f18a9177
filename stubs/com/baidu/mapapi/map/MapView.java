// Stand-in for the Baidu map SDK's MapView, a renderer: a plain Android view that draws nothing.
// Its BaiduMap keeps what the map shows; a tap reports the place of the list under it (Place) or
// the tapped point. Padding is the view's own.
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private LogoPosition logoPosition = LogoPosition.logoPostionleftBottom;

    public MapView(Context context) {
        super(context);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** No controls are drawn. */
    public void showZoomControls(boolean show) {
    }

    /** No scale is drawn. */
    public void showScaleControl(boolean show) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void setLogoPosition(LogoPosition position) {
        logoPosition = position;
    }

    /** Not an SDK member: where the logo is. */
    public LogoPosition getLogoPosition() {
        return logoPosition;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lifted finger counts, as a tap; drags and pinches don't pan or zoom the map as in
        // the Baidu view.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.tap(event.getX(), event.getY());
        }
        return true;
    }
}
