package com.dorvotra.powerapp;

/**
 * Where the pages are loaded from. Run mode 0: the packaged pages in the assets; run mode 1:
 * the run dir that PowerAssetManager copied them to.
 */
public class AppDefine {
    /**
     * Pages resolve against this base. The default is the packaged assets, which run mode 0 uses.
     */
    public static String BASE_PATH = "file:///android_asset/html/";
    private static int mRunMode = 0;

    public static void setBasePath(String basePath) {
        BASE_PATH = basePath;
    }

    public static int getmRunMode() {
        return mRunMode;
    }

    public static void setmRunMode(int runMode) {
        mRunMode = runMode;
    }
}
