package com.dorrodex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    private HttpServer server;
    private String base;

    /** A loopback server that answers each request with its method, path and query, content type and body. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8")).getBytes("UTF-8");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        System.clearProperty("yunxiaoji.host");
        server.stop(0);
    }

    private static ArrayList<Pair<String, String>> params(String... kv) {
        ArrayList<Pair<String, String>> list = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2) list.add(new Pair<>(kv[i], kv[i + 1]));
        return list;
    }

    @Test
    public void getPostAndUploadReachTheServer() throws Exception {
        HttpClient client = new HttpClient();
        assertEquals("GET /a?x=1&y=%E4%BA%91+z\nnull\n", client.execute(base + "/a?x=1", "GET", params("y", "云 z"), null, null));
        assertEquals("POST /b\napplication/x-www-form-urlencoded; charset=UTF-8\nuid=7&t=a%26b",
                client.send(base + "/b", "POST", params("uid", "7", "t", "a&b"), null, null, true, null));
        assertNull(client.execute(base + "/missing", "GET", null, null, null));

        File file = File.createTempFile("upload", ".img");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 'x'});
        HttpClient.FileParam f = new HttpClient.FileParam();
        f.fieldName = "file";
        f.fileName = "a.img";
        f.filePath = file.getPath();
        String reply = client.execute(base + "/up", "POST", params("uid", "7"), new ArrayList<>(Arrays.asList(f)), null);
        String boundary = reply.split("\n")[1].replace("multipart/form-data; boundary=", "");
        assertEquals("POST /up\nmultipart/form-data; boundary=" + boundary + "\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n7\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.img\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n\u0001\u0002\u0003x\r\n--" + boundary + "--\r\n", reply);
    }

    @Test
    public void theHostSettingSendsANamedHostToThisMachine() {
        System.setProperty("yunxiaoji.host", base + "/");
        assertEquals("POST /userLogin?v=2\napplication/x-www-form-urlencoded; charset=UTF-8\nuname=u",
                new HttpClient().execute("https://api.example/userLogin?v=2", "POST", params("uname", "u"), null, null));
    }

    @Test
    public void jsonReaderFollowsDottedPathsAndMissingKeysGiveNullOrZero() {
        JsonReader json = new JsonReader("{\"login\":{\"code\":0,\"uid\":\"42\",\"expires\":1700000000123,\"n\":null},"
                + "\"update\":{\"ver\":\"2.1\",\"type\":3}}");
        assertEquals("42", json.getString("login.uid"));
        assertEquals(1700000000123L, json.getLong("login.expires"));
        assertEquals(3, json.getObject("update").getInt("type"));
        assertEquals("0", json.getString("login.code"));
        assertNull(json.getString("login.n"));
        assertNull(json.getString("login.none"));
        assertNull(json.getString("config.message"));
        assertEquals(0, json.getInt("config.showVIPImport"));
        assertNull(json.getObject("config"));
        assertNull(new JsonReader("not json").getString("a"));
    }

    @Test
    public void aesDecryptsWhatTheSameCipherEncrypted() throws Exception {
        byte[] key = "AES_KEY_16_BYTES".getBytes();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] plain = "{\"url\":\"tcp://mq\",\"un\":\"u\",\"pw\":\"p\"}".getBytes("UTF-8");
        assertArrayEquals(plain, AesUtils.decrypt(cipher.doFinal(plain), key));
        assertEquals(0, AesUtils.decrypt(new byte[5], key).length);
    }
}
