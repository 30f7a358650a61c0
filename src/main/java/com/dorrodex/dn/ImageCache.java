package com.dorrodex.dn;

/**
 * App-wide settings of the shared image cache folder: where downloaded images are kept and how
 * many bytes that folder may hold. FileCache works in this folder when it is given none.
 */
public class ImageCache {
    private static String cacheDir;
    private static int maxSize = 20 * 1024 * 1024;

    public static void setCacheDir(String dir) {
        cacheDir = dir;
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    /**
     * Largest total size in bytes of the shared folder.
     */
    public static void setMaxSize(int bytes) {
        maxSize = bytes;
    }

    public static int getMaxSize() {
        return maxSize;
    }
}
