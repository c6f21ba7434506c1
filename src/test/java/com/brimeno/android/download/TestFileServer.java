/*
 * Each request is handled on a cached thread pool, and its Range header, or null, is kept in
 * lastRange. The release latch works once: after countDown every later slow request sends both
 * halves without waiting, and stop counts it down so no handler stays blocked after a test.
 */
package com.brimeno.android.download;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The tests' own file server on 127.0.0.1: one file at any path but "/missing.mp4" (404), with byte
 * ranges; "?slow" sends half the file, then waits until the test releases it.
 */
public class TestFileServer {

    /**
     * 64 KiB filled from a Random with a fixed seed, so every run serves the same bytes.
     */
    public final byte[] content = new byte[64 * 1024];
    public final CountDownLatch release = new CountDownLatch(1);
    public final AtomicReference<String> lastRange = new AtomicReference<>();
    private final HttpServer server;

    public TestFileServer() throws IOException {
        new Random(7).nextBytes(content);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            lastRange.set(range);
            // The start is read by keeping only the header's digits: "bytes=32768-" gives 32768,
            // and no header gives 0.
            int from = range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            if (exchange.getRequestURI().getPath().equals("/missing.mp4")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (from > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
            }
            // A start of 32768 gives 206 with "bytes 32768-65535/65536" and a length of 32768; a
            // start of 0 gives 200 and all 65536 bytes.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, content.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only a request that has a query and starts at 0 stalls; a resumed request with
                // the same query is sent in one go.
                if (exchange.getRequestURI().getQuery() != null && from == 0) {
                    out.write(content, 0, content.length / 2);
                    out.flush();
                    // The wait stops after 10 s at most, and the second half is sent anyway.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(content, content.length / 2, content.length / 2);
                } else {
                    out.write(content, from, content.length - from);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        release.countDown();
        server.stop(0);
    }
}
