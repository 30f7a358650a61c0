package com.dorrodex.dn;

import com.dorrodex.photopicker.ImageDownloader;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Folder of downloaded files keyed by URL, trimmed to a byte limit by deleting the least recently
 * used files. File names come from ImageDownloader.buildCachePath and the downloads from
 * ImageDownloader.download, so this class adds the lookup without network, the listener shape
 * its callers use and the size limit. Without a folder it uses ImageCache's folder and limit.
 */
public class FileCache {
    private final String dir;
    private final long maxBytes;
    private final ImageDownloader naming;

    /**
     * valueCount is the number of files per URL, as in a disk LRU cache; this cache keeps one.
     */
    public FileCache(String dir, int maxBytes, int valueCount) {
        if (dir == null) {
            this.dir = ImageCache.getCacheDir();
            this.maxBytes = ImageCache.getMaxSize();
        } else {
            this.dir = dir;
            this.maxBytes = maxBytes;
        }
        naming = new ImageDownloader(this.dir);
    }

    public boolean isCached(String url) {
        return naming.isCached(url);
    }

    /**
     * Returns the local file for url, downloading it first when it is not cached (blocking);
     * null when the download fails. The file's bytes are those sent by the server.
     */
    public String download(final String url, final FileDownloader.DownloadListener2 listener) {
        String path = naming.buildCachePath(url);
        File file = new File(path);
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
        } else {
            ImageDownloader downloader = new ImageDownloader(dir);
            downloader.setListener(new ImageDownloader.DownloadListener2() {
                @Override
                public void onProgress(String p, int cur, int total) {
                    if (listener != null) {
                        listener.onProgress(url, cur, total);
                    }
                }

                @Override
                public void onComplete(String p) {
                }
            });
            downloader.download(url);
            if (!file.exists()) {
                if (listener != null) {
                    listener.onError("download failed", url);
                }
                return null;
            }
            trim(file);
        }
        if (listener != null) {
            listener.onComplete(url, path);
        }
        return path;
    }

    /**
     * Deletes the oldest files until the folder fits maxBytes; keep is never deleted.
     */
    private synchronized void trim(File keep) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= maxBytes) {
            return;
        }
        // the times are read once, so a file touched meanwhile cannot upset the sort
        final long[] times = new long[files.length];
        Integer[] order = new Integer[files.length];
        for (int i = 0; i < files.length; i++) {
            times[i] = files[i].lastModified();
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Long.compare(times[a], times[b]);
            }
        });
        for (Integer i : order) {
            if (total <= maxBytes) {
                break;
            }
            File f = files[i];
            if (!f.equals(keep)) {
                total -= f.length();
                f.delete();
            }
        }
    }
}
