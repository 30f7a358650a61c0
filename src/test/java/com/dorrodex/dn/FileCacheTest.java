/*
 * Runs a local HTTP server on a free port and checks the file cache and the plain downloader
 * against it. The server counts requests and answers by path: /img gets a sized body, /chunked
 * gets a body with no declared length, /moved gets a redirect to the same path under /img, and
 * anything else gets 404. The cache test checks one fetch per URL, error reporting, eviction of
 * the older file when a new one passes the size limit, and the chunked and redirect cases. The
 * downloader test checks that the file is written where it is told.
 */
package com.dorrodex.dn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
    private static final byte[] FILE = new byte[5000];
    private HttpServer server;
    private String base;
    private int requests;

    @Before
    public void startServer() throws Exception {
        // Each byte is i * 7 cut to a byte, so a misplaced or dropped byte changes the content
        // that assertArrayEquals compares.
        for (int i = 0; i < FILE.length; i++) FILE[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/moved")) {
                exchange.getResponseHeaders().add("Location", "/img" + path);
                // Length -1 sends the 302 with no body, and the Location given is relative, so the
                // client must resolve it against the request.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            boolean found = path.startsWith("/img") || path.startsWith("/chunked");
            // 0: chunked, with no Content-Length
            exchange.sendResponseHeaders(found ? 200 : 404, found ? (path.startsWith("/chunked") ? 0 : FILE.length) : -1);
            OutputStream out = exchange.getResponseBody();
            if (found) out.write(FILE);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Records what the listener is told: the last progress value and its total, and one entry for
     * each completion or error.
     */
    private static class Events extends FileDownloader.DownloadListener2 {
        final ArrayList<String> seen = new ArrayList<>();
        int last, total;

        @Override
        public void onProgress(String id, int cur, int total) {
            last = cur;
            this.total = total;
        }

        @Override
        public void onComplete(String id, String path) {
            seen.add("complete " + id);
        }

        @Override
        public void onError(String status, String url) {
            seen.add("error " + url);
        }
    }

    @Test
    public void theCacheFetchesAFileOnceAndKeepsIt() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        // A limit of 1 << 20 (1048576) leaves plenty of room for the 5000-byte file, so nothing is
        // evicted in this first part.
        FileCache cache = new FileCache(dir.getPath(), 1 << 20, 1);
        String url = base + "/img/a.png?v=1";
        assertFalse(cache.isCached(url));
        Events events = new Events();
        String path = cache.download(url, events);
        assertArrayEquals(FILE, Files.readAllBytes(new File(path).toPath()));
        assertEquals("[complete " + url + "]", events.seen.toString());
        assertEquals(FILE.length, events.last);
        assertEquals(FILE.length, events.total);
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.download(url, null));
        // The second download is served from the cache, so the server still counts one request.
        assertEquals(1, requests);

        Events failed = new Events();
        assertNull(cache.download(base + "/gone.png", failed));
        assertEquals("[error " + base + "/gone.png]", failed.seen.toString());

        // A new cache on the same folder with a limit of 5100 bytes cannot hold two 5000-byte
        // files. a.png is aged by a minute so it is the older file and is removed when b.png
        // arrives.
        cache = new FileCache(dir.getPath(), FILE.length + 100, 1);
        new File(path).setLastModified(System.currentTimeMillis() - 60000);
        cache.download(base + "/img/b.png", null);
        assertFalse(new File(path).exists());
        assertTrue(cache.isCached(base + "/img/b.png"));

        // an answer without a length, and a redirect to a relative address, are fetched too
        assertArrayEquals(FILE, Files.readAllBytes(new File(cache.download(base + "/chunked/c.png", null)).toPath()));
        assertArrayEquals(FILE, Files.readAllBytes(new File(cache.download(base + "/moved/d.png", null)).toPath()));
    }

    @Test
    public void theDownloaderWritesTheFileWhereItIsTold() throws Exception {
        File target = new File(Files.createTempDirectory("dl").toFile(), "app.apk");
        Events events = new Events();
        FileDownloader downloader = new FileDownloader(base + "/img/app.apk", target.getPath());
        downloader.setDownloadListener(events);
        assertTrue(downloader.download());
        assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));
        assertEquals("[complete " + base + "/img/app.apk]", events.seen.toString());
    }
}
