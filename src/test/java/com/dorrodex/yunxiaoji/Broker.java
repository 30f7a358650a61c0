package com.dorrodex.yunxiaoji;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's mosquitto (installed by .ci/run) on a free loopback port, logging everything to a file;
 * the server replacement's login replies and pushes name it (yxj.mqtt).
 */
public class Broker {
    public final int port;
    private final File dir;
    private Process process;

    public Broker() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        dir = Files.createTempDirectory("mosquitto").toFile();
        Files.write(new File(dir, "mosquitto.conf").toPath(), ("listener " + port + " 127.0.0.1\n"
                + "allow_anonymous true\nlog_type all\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("yxj.mqtt", "tcp://127.0.0.1:" + port);
        start();
    }

    /** mosquitto on the PATH, else where Debian puts it. */
    public static String command() {
        for (String path : (System.getenv("PATH") + ":/usr/sbin").split(":")) {
            if (new File(path, "mosquitto").canExecute()) {
                return new File(path, "mosquitto").getPath();
            }
        }
        return null;
    }

    /** Starts the broker and waits until it takes connections. */
    public void start() throws Exception {
        process = new ProcessBuilder(command(), "-c", new File(dir, "mosquitto.conf").getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "log"))).start();
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }

    /** What the broker logged so far. */
    public String log() throws Exception {
        return new String(Files.readAllBytes(new File(dir, "log").toPath()), StandardCharsets.UTF_8);
    }
}
