package com.dorrodex.dn;

import com.dorrodex.photopicker.ImageDownloader;

/**
 * Downloads one URL to a local file, blocking the calling thread. The HTTP work (redirects
 * followed by hand with their cookies, a temporary file, the completeness check, keeping an
 * existing file of the same length) is ImageDownloader.downloadFile; this class reports it
 * through the listener shape its callers use.
 */
public class FileDownloader {

    /**
     * Download events. id is the URL being fetched; total is the Content-Length (-1 if unknown).
     */
    public static abstract class DownloadListener2 {
        public abstract void onProgress(String id, int cur, int total);

        public void onComplete(String id, String path) {
        }

        public void onError(String status, String url) {
        }
    }

    private final String url;
    private final String localPath;
    private DownloadListener2 listener;

    public FileDownloader(String url, String localPath) {
        this.url = url;
        this.localPath = localPath;
    }

    public void setDownloadListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    /**
     * Returns true when localPath holds the complete file; then onComplete is called, otherwise
     * onError.
     */
    public boolean download() {
        final DownloadListener2 l = listener;
        ImageDownloader downloader = new ImageDownloader(null);
        boolean ok = downloader.downloadFile(url, localPath, new ImageDownloader.DownloadListener2() {
            @Override
            public void onProgress(String path, int cur, int total) {
                if (l != null) {
                    l.onProgress(url, cur, total);
                }
            }

            @Override
            public void onComplete(String path) {
            }
        });
        if (l != null) {
            if (ok) {
                l.onComplete(url, localPath);
            } else {
                l.onError("download failed", url);
            }
        }
        return ok;
    }
}
