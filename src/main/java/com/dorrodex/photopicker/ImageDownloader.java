/*
 * Downloads a URL into a file named from that URL under a cache directory, reporting progress and
 * completion through an optional listener. download builds the file path with buildCachePath,
 * fetches it with downloadFile through forwardingListener, then fires onComplete with the path or
 * null. isCached checks the same path without touching the network. downloadFile keeps its
 * HttpURLConnection in a field: each call drops any earlier connection first, and disconnect can
 * drop the one in use.
 */
package com.dorrodex.photopicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片下载器
 * 缓存和下载一体化
 */
public class ImageDownloader {

    /***
     * 下载进度事件
     */
    public interface DownloadListener2 {
        public void onProgress(String path, int cur, int total);
        public void onComplete(String path);
    }

    private String cacheDir;
    /**
     * The outside receiver. forwardingListener reads it on every event, so it can be set or
     * replaced after construction and may stay null.
     */
    private DownloadListener2 listener;

    public ImageDownloader(String cacheDir) {

        this.cacheDir = cacheDir;
    }

    /**
     * Also creates the cache directory if it is missing. The name is the part of the URL from the
     * last slash on, with ?, & and = removed and the extension cut, plus the URL's hashCode. For
     * example, a URL ending /pic.jpg?x=1 becomes /pic.jpgx1, then /pic, then cacheDir + /pic +
     * hash + .img. The hash keeps same-named files from different URLs apart. No separator is
     * added, so the kept slash is what joins the name to cacheDir.
     */
    public String buildCachePath(String url) {
        if(url == null) {
            return null;
        }
        String path = cacheDir;
        File dir = new File(path);
        if(dir.exists() == false) {
            dir.mkdirs();
        }

        int index = url.lastIndexOf('/');
        if(index == -1) {
            index = 0;
        }
        String name = url.substring(index).replace("?", "").replace("&", "").replace("=", "");
        index = name.lastIndexOf('.');
        if(index != -1) {
            name = name.substring(0, index);
        }
        int hash = url.hashCode();
        name += hash;
        return path + name + ".img";
    }

    private HttpURLConnection connection;

    /**
     * 断开连接
     */
    public void disconnect() {
        if(connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Returns true only when urlDest ends up holding the body. Redirects are followed by hand so
     * that a Set-Cookie header from each hop can be sent on the next request.
     */
    public boolean downloadFile(String urlSrc, String urlDest, DownloadListener2 listener) {
        if(urlSrc==null || urlDest==null) {
            return false;
        }
        boolean exist = false;
        long lengthDest = 0;

        File fileDest = new File(urlDest);
        // Remembered for two reasons: an existing file of matching size can be reused, and a file
        // that was already there is not deleted on failure.
        if(fileDest.exists()) {
            exist = true;
            lengthDest = fileDest.length();
        }
        boolean bRet = false;

        try {
            // Only one connection is held at a time, so a leftover one from an earlier call is
            // closed here.
            if(connection != null) {
                connection.disconnect();
                connection = null;
            }

            URL url = new URL(urlSrc);
            System.out.println(urlSrc);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoInput(true);
            int responseCode = connection.getResponseCode();
            // Repeats while the answer is a redirect (301, 302, 303 or 307) with a Location header.
            // A redirect without one, or a 21st redirect, falls through to the non-200 branch and
            // fails, as the JDK's own limit of 20 would.
            int redirects = 0;
            while ((responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307) && redirects++ < 20) {
                String location = connection.getHeaderField("Location");
                String cookie = connection.getHeaderField("set-cookie");
                if(location==null) {
                    break;
                }
                System.out.println("Location:"+location);
                connection.disconnect();
                // Location is resolved against the current URL, so relative redirect targets work
                // as well as absolute ones.
                URL nextUrl = new URL(connection.getURL(), location);
                connection = (HttpURLConnection) nextUrl.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(20 * 1000);
                connection.setReadTimeout(30 * 1000);
                connection.setDoInput(true);

                if(cookie != null) {
                    // the cookie value is a session secret and is not logged
                    System.out.println("Cookie:***");
                    connection.setRequestProperty("Cookie", cookie);
                }
                responseCode = connection.getResponseCode();
            }
            if(responseCode != 200) {
                System.out.println(""+connection.getResponseMessage());
            } else {
                int totalFileSize = connection.getContentLength();
                // A file on disk of exactly the advertised length counts as already downloaded,
                // and nothing is read from the stream.
                if(exist && lengthDest == totalFileSize) {
                    bRet = true;
                } else {
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();

                    byte[] buf = new byte[2048];

                    int count = 0;
                    int length = -1;
                    // The body is written to a .tmp file first, so a partial body never replaces
                    // the destination.
                    String urlTmp = urlDest + ".tmp";
                    FileOutputStream fos = new FileOutputStream(urlTmp);
                    try {
                        while ((length = in.read(buf, 0, buf.length)) != -1) {
                            count += length;
                            fos.write(buf, 0, length);
                            if(listener != null) {
                                // Progress carries a null path. total is -1 when the server sends
                                // no Content-Length.
                                listener.onProgress(null,count,totalFileSize);
                            }
                        }
                    } finally {
                        fos.close();
                        in.close();
                    }

                    // complete
                    if(count == totalFileSize || totalFileSize == -1) {
                        File file = new File(urlTmp);
                        // If the first rename fails, the destination is deleted and the rename is
                        // tried once more.
                        bRet = file.renameTo(fileDest) || (fileDest.delete() && file.renameTo(fileDest));
                        System.out.println("ok");
                    } else {
                        // fail
                        bRet = false;
                    }

                    data.close();
                    in.close();
                }
            }

        } catch (Exception e) {
            System.out.println(""+e.getMessage());
        }

        File file = new File(urlDest);
        // This cleanup removes only a file that did not exist before the call, so a previously
        // cached copy survives a failed refresh.
        if(bRet == false && file.exists() && exist == false) {
            file.delete();
        }

        // Whatever the outcome, the connection is closed and cleared before returning.
        if(connection != null) {
            connection.disconnect();
            connection = null;
        }

        return bRet;
    }

    /**
     * Passed into downloadFile so that events reach whichever listener is current at the time, or
     * are dropped when it is null.
     */
    private DownloadListener2 forwardingListener = new DownloadListener2() {

        @Override
        public void onProgress(String path, int cur, int total) {
            if(listener != null) {
                listener.onProgress(path, cur, total);
            }
        }

        @Override
        public void onComplete(String path) {
            if(listener != null) {
                listener.onComplete(path);
            }
        }
    };

    /**
     * Reports the cache path when the download succeeded or an older copy still exists, and null
     * otherwise. The returned value is the cache path in every case, so callers should check the
     * file or the callback.
     */
    public String download(String url) {
        String path = buildCachePath(url);
        if(downloadFile(url, path, forwardingListener)) {
            forwardingListener.onComplete(path);
        } else {
            if(new File(path).exists()) {
                forwardingListener.onComplete(path);
            } else {
                forwardingListener.onComplete(null);
            }
        }
        return path;
    }

    /**
     * Checks only that the file exists, not that it is complete.
     */
    public boolean isCached(String url) {
        String path = buildCachePath(url);
        return new File(path).exists();
    }

    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }
}
