// Stand-in for the update backend (not served on Maven Central): a tiny local HTTP server.
// Run: java stubs/update-server/UpdateServer.java PORT FOLDER   (binds to 127.0.0.1 only)
//   GET  /any/path/NAME     -> FOLDER/NAME (only the last path segment is used), 404 if missing,
//                              400 for names containing ".."; Content-Length is always set.
//   POST /any/path/checkin  -> appends the body as one line to FOLDER/checkins.log,
//                              answers 200 {"status":"ok"}.
//   anything else           -> 405 (404 for a POST that is not a check-in).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Executors;

/**
 * Serves update files from one folder and records check-ins, over HTTP on the loopback address
 * only. main checks its two arguments, sets the shared folder and starts the server. Every request
 * then goes through handle, which picks get, checkin or send from the method and path. The
 * check-in writer serializes its appends with a class-wide lock.
 */
public class UpdateServer {
    /**
     * Assigned once in main before server.start, then read by every handler thread.
     */
    private static File folder;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java UpdateServer.java PORT FOLDER");
            System.exit(2);
        }
        // A non-numeric port throws NumberFormatException and ends main. Port 0 lets the system
        // pick a port, but the startup message would still print 0.
        int port = Integer.parseInt(args[0]);
        folder = new File(args[1]);
        if (!folder.isDirectory()) {
            System.err.println("not a folder: " + args[1]);
            System.exit(2);
        }
        // A backlog of 0 asks for the system default queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", UpdateServer::handle);
        // A cached pool can run concurrent requests on separate threads, which is why checkin
        // locks around its append.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("update server on http://127.0.0.1:" + port + " serving " + args[1]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // Closing the exchange in try-with-resources finishes it on every path, including when a
        // handler throws.
        try (exchange) {
            // getPath is already decoded and excludes the query, so "/u/app.json?x=1" yields the
            // name "app.json", and a path ending in "/" yields an empty name.
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("GET".equals(method)) {
                get(exchange, path.substring(path.lastIndexOf('/') + 1));
            } else if ("POST".equals(method)) {
                // The test also matches a bare "/checkin". A GET to the same path serves a file
                // named "checkin" instead.
                if (path.endsWith("/checkin")) {
                    checkin(exchange);
                } else {
                    send(exchange, 404, "text/plain", "not found\n");
                }
            } else {
                send(exchange, 405, "text/plain", "method not allowed\n");
            }
        }
    }

    private static void get(HttpExchange exchange, String name) throws IOException {
        // The name holds no '/', since only the last segment reaches here. Any name containing
        // "..", including "a..b", is refused.
        if (name.contains("..")) {
            send(exchange, 400, "text/plain", "bad name\n");
            return;
        }
        File file = new File(folder, name);
        // An empty name would make the File the folder itself.
        if (name.isEmpty() || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found\n");
            return;
        }
        long length = file.length();
        exchange.getResponseHeaders().set("Content-Type",
                name.endsWith(".json") ? "application/json" : "application/octet-stream");
        // For HttpServer, 0 means "chunked" and -1 means "no body"; an empty file needs -1.
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void checkin(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Replacing CR and LF keeps each check-in on one log line, so "a\r\nb" is logged as "a
        // b".
        String line = body.replace("\r", " ").replace("\n", " ") + System.lineSeparator();
        // The lock on the class serializes appends from the pool threads.
        synchronized (UpdateServer.class) {
            Files.writeString(new File(folder, "checkins.log").toPath(), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(exchange, 200, "application/json", "{\"status\":\"ok\"}");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // Every body passed here is non-empty, so the length is never 0, which HttpServer would
        // treat as chunked.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
