/*
 * Serves the files of stubs/feedserver/files over HTTP on loopback port 8765. It also serves an
 * endless loop of live.ogg at /live, paced in real time, and a one-line status page at any path
 * ending in /7.html, built from the open /live connections. Each request runs on a pooled thread,
 * and all of them share the listener list, which is guarded by its own lock. stop() ends the
 * server and interrupts the running streams.
 */
package syvito.somali;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast and stream servers the app's track arrays name, which this machine
 * can't reach. It serves the files of its folder (stubs/feedserver/files: the RSS feeds of
 * Podcast9918, Podcast9919 and Podcast9920, the episodes they enclose, and tone.ogg, the audio
 * screens' remote file) on http://localhost:8765/,
 * and for the audio screens' live-stream entries an endless stream at /live (live.ogg sent in a
 * loop) with its shoutcast-style status page at /7.html, whose listener counts come from the open
 * /live connections.
 * Start: mvn -q -B test-compile exec:java -Dexec.mainClass=syvito.somali.FeedServer -Dexec.classpathScope=test
 */
public class FeedServer {

    public static final int PORT = 8765;
    private static final int MAX_LISTENERS = 32;
    /**
     * About the bit rate of live.ogg; the loop is paced by it.
     */
    private static final int BITRATE_KBPS = 20;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    /**
     * Remote addresses of the open /live connections, one entry per connection.
     */
    private final List<InetAddress> listeners = new ArrayList<InetAddress>();
    private int peakListeners;

    private FeedServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts serving stubs/feedserver/files (relative to the project folder) on port 8765.
     */
    public static FeedServer start() throws IOException {
        return new FeedServer(new File("stubs/feedserver/files"));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Feed server on http://localhost:" + PORT + "/ (Ctrl-C stops it)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/7.html")) {
                sendStatus(exchange);
            } else if (path.equals("/live")) {
                stream(exchange);
            } else {
                File file = new File(folder, path);
                if (path.contains("..") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, Files.readAllBytes(file.toPath()), contentType(path));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String path) {
        return path.endsWith(".xml") ? "application/rss+xml" : path.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * current listeners,status,peak,max,unique listeners,bitrate,song title
     */
    private void sendStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (listeners) {
            line = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + new HashSet<InetAddress>(listeners).size() + "," + BITRATE_KBPS + ",Live placeholder tone";
        }
        send(exchange, ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html");
    }

    /**
     * Sends live.ogg over and over, in real time, until the listener goes away or the server stops.
     */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, "live.ogg").toPath());
        InetAddress listener = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(audio);
                out.flush();
                Thread.sleep(audio.length * 8L / BITRATE_KBPS);
            }
        } catch (IOException | InterruptedException e) {
            // The listener closed the connection.
        } finally {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }
}
