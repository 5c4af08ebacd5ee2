package hu.eldalio.shard.pack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.concurrent.Executors;

/**
 * The built-in web server that hands the generated pack zip to clients.
 */
public final class PackHttpServer {
    private HttpServer server;
    private String path;
    /**
     * Replaced by each start call on the main thread and read by the request threads.
     */
    private volatile File zipFile;

    /**
     * Binds on the first call only; later calls just switch the served zip. Returns the URL path
     * of the pack, which stays the same for the life of this server.
     */
    public String start(String bindAddress, int port, File zipFile, boolean protectedUrls, String packFileName) throws IOException {
        this.zipFile = zipFile;
        if (server == null) {
            path = "/" + packFileName;
            if (protectedUrls) {
                // The random segment keeps the pack from anyone who knows only the host, port and
                // file name.
                byte[] token = new byte[16];
                new SecureRandom().nextBytes(token);
                path = "/" + HexFormat.of().formatHex(token) + path;
            }
            server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
            server.createContext("/", this::handle);
            // Daemon threads, so request threads never keep the JVM alive; idle ones end by
            // themselves.
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "Shard pack server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        return path;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The zip is read on every request, so a regenerated pack is served without a restart.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestURI().getPath().equals(path)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(zipFile.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }
}
