/*
 * Callbacks through which VideoRecordView reports captured media and back navigation.
 */
package com.cl.app.videoflutter.views;

import com.cl.app.videoflutter.types.CLMediaInfo;

public interface VideoRecordViewDelegate {

    void toPreview(CLMediaInfo mediaInfo);

    void onBackClick();
}
