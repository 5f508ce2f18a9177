// Stand-in for the short-video SDK's com.aliyun.common.utils.CommonUtil: the bytes free on
// external storage, read from the file system.
package com.aliyun.common.utils;

import android.os.Environment;

public class CommonUtil {
    public static long SDFreeSize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
