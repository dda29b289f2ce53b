// Stand-in for the maker's servers, which can't be had here: a local HTTP server for tests and runs on this
// machine. POST /v1/reports stores a diagnostic report (the zip body, the X-Device-Id header) and answers
// {"report_id": "..."}; the app is pointed at it with -Dcom.drarano.diag.upload=<url(REPORTS)>.
// Further endpoints are added with handle(path, handler).
package com.drarano.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MakerServer implements AutoCloseable {
    public static final String REPORTS = "/v1/reports";

    /** One received diagnostic report. */
    public static final class Report {
        public final String id;
        public final String deviceId;
        public final byte[] zip;

        Report(String id, String deviceId, byte[] zip) {
            this.id = id;
            this.deviceId = deviceId;
            this.zip = zip;
        }
    }

    public final List<Report> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public MakerServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        handle(REPORTS, this::report);
        server.start();
    }

    /** Serves {@code path} and everything under it with {@code handler}. */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void report(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, "{\"error\":\"POST only\"}");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length == 0) {
            answer(ex, 400, "{\"error\":\"empty report\"}");
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        reports.add(new Report(id, ex.getRequestHeaders().getFirst("X-Device-Id"), body));
        answer(ex, 200, "{\"report_id\":\"" + id + "\"}");
    }

    public static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
