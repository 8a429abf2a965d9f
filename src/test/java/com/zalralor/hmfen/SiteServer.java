/*
 * Runs a JDK HttpServer on a free loopback port that serves files from stubs/site, relative to the
 * working directory. Any other path gets a 404 with no body, and every requested path is recorded
 * in requests. The static helpers compare downloaded files byte for byte with the served ones and
 * pump Robolectric's main looper while waiting for a condition. Each test creates its own server
 * and must call stop.
 */
package com.zalralor.hmfen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Serves stubs/site/ on 127.0.0.1 for the tests, and notes each path asked for. */
public class SiteServer {
    /**
     * The precache manifest is served under this exact name, and isKeptIn expects it locally both
     * under this name and as precache-manifest.js.
     */
    public static final String PRECACHE = "precache-manifest.0daf2ae8b7a3a3a4383bc3b102f17ef2.js";
    /**
     * The list is synchronized because the server's handler thread adds to it while the test
     * thread reads it. Misses and 404s are recorded too, so tests can assert the exact request
     * list.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public SiteServer() throws IOException {
        // Port 0 makes the system choose a free port, and url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The path keeps its leading slash, so /main.css maps to stubs/site/main.css.
            File file = new File("stubs/site" + path);
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** True when the folder holds the site's files as the site serves them, the precache manifest also as precache-manifest.js. */
    public static boolean isKeptIn(String folder) {
        // Served paths are flattened locally, so static/css/main.css is expected as folder +
        // main.css. folder must therefore end with a separator.
        return same(folder + "main.css", "static/css/main.css") && same(folder + "main.js", "static/js/main.js")
                && same(folder + PRECACHE, PRECACHE) && same(folder + "precache-manifest.js", PRECACHE);
    }

    private static boolean same(String local, String served) {
        try {
            // A missing local or served file throws IOException, which counts as not the same.
            return Arrays.equals(Files.readAllBytes(new File(local).toPath()), Files.readAllBytes(new File("stubs/site/" + served).toPath()));
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper's work until done answers true, or the bound passes. */
    public static boolean idleUntil(long millis, BooleanSupplier done) throws InterruptedException {
        // done is checked after each idle, so a condition already true returns after one pass.
        // With done always false, the call simply waits out millis, which tests use to let pending
        // work finish.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            // The pause gives background threads time to progress between looper runs.
            Thread.sleep(20);
        }
        return false;
    }
}
