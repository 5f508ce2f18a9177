package com.cl.app.videoflutter.utils;

import android.os.Environment;

import java.io.File;

public class PathUtil {
    private static String mDirName = "clappvideo";

    /**
     * Returns the record directory path, creating the directory if it does not exist.
     */
    public static String getRecordDirectoryPath() {
        // The directory lives at the root of shared external storage. The mkdirs result is
        // ignored, so the returned path may not exist if creation fails.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(path, mDirName);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir.getAbsolutePath();
    }
}
