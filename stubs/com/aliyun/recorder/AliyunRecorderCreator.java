// Stand-in for the recorder SDK's AliyunRecorderCreator: makes a stand-in recorder.
package com.aliyun.recorder;

import android.content.Context;

import com.aliyun.recorder.supply.AliyunIRecorder;

public class AliyunRecorderCreator {
    public static AliyunIRecorder getRecorderInstance(Context context) {
        return new AliyunIRecorder();
    }
}
