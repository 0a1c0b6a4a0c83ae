package com.sap.cloud4custex;

import android.content.Context;

import com.sap.byd.cod.updateplugin.FileUtil;

import java.io.File;

/**
 * App-wide helpers shared by the activity and the plugins.
 */
public class C4CUtils {

    /**
     * Clears the app's cache: everything in the cache directory, which holds the web view's
     * disk cache "webview_cache" and the WebView's own HTTP cache.
     */
    public static void clearCacheData(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            FileUtil fileUtil = new FileUtil();
            for (File file : files) {
                fileUtil.deleteRecursive(file);
            }
        }
    }
}
