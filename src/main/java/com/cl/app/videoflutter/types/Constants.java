/*
 * Path helpers for media storage: one picks and creates the output directory, one reports the
 * external cache path, and one wipes that cache recursively on a background thread.
 */
package com.cl.app.videoflutter.types;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.cl.flutter.cl_native_ui_kit.util.ThreadUtil;

import java.io.File;

public class Constants {

    public static class SDCardConstants {
        private final static String TAG = "SDCardConstants";
        public static final String TRANSCODE_SUFFIX = ".mp4_transcode";
        public static final String CROP_SUFFIX = "-crop.mp4";
        public static final String COMPOSE_SUFFIX = "-compose.mp4";

        /**
         * Above Android 9 (API 28) it uses the app's own external files dir plus Media/, otherwise
         * the shared DCIM/Camera/ folder. The returned string ends with a separator, so callers
         * append a file name directly.
         */
        public static String getDir(Context ctx) {
            String dir;
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                dir = ctx.getExternalFilesDir("")  + File.separator + "Media" + File.separator;
            } else {
                dir = Environment.getExternalStorageDirectory() + File.separator + "DCIM" + File.separator + "Camera" + File.separator;
            }
            File file = new File(dir);
            if(!file.exists()) {
                file.mkdirs();
            }
            return dir;
        }

        public static String getCacheDir(Context context) {
            File dir = context.getExternalCacheDir();
            // Returns an empty string rather than null when external storage is unavailable.
            return dir == null ? "" : dir.getPath();
        }

        /**
         * The cache dir is resolved on the calling thread, but deletion runs later on a sub
         * thread, so this returns before the files are gone.
         */
        public static void clearCacheDir(Context ctx) {
            final File cacheDir = ctx.getExternalCacheDir();
            ThreadUtil.runOnSubThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "delete cache file " + deleteFile(cacheDir));
                }
            });
        }

        /**
         * Deletes depth-first so each directory is empty before its own delete. The result reports
         * only the top path, and a null or missing path counts as success.
         */
        private static boolean deleteFile(File path) {
            if(path == null || !path.exists()) {
                return true;
            }

            if(path.isDirectory()) {
                File[] children = path.listFiles();
                if(children == null) {
                    return true;
                }

                for(File child: children) {
                    deleteFile(child);
                }
            }

            return path.delete();
        }
    }

}
