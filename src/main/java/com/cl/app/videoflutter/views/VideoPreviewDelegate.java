/*
 * One callback that receives a CLMediaInfo item on submit.
 */
package com.cl.app.videoflutter.views;

import com.cl.app.videoflutter.types.CLMediaInfo;

public interface VideoPreviewDelegate {
    void onSubmit(CLMediaInfo mediaItem);
}
