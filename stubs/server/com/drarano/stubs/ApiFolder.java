// Stand-in for the maker's API server (ApiConfig.BASE_URL: the update check and the geo files), which can't be had
// here: it serves GET /v1/... on a MakerServer from a folder on this machine. A path is answered by the file at the
// same relative path, or by that path plus ".json" (/v1/version -> <folder>/v1/version.json, /v1/geo/sources ->
// <folder>/v1/geo/sources.json, /v1/geo/base/geosite.dat -> <folder>/v1/geo/base/geosite.dat). Every answer carries
// a strong ETag (SHA-256 of the file); a matching If-None-Match gets 304, and Accept-Encoding: gzip a gzip body.
// The app is pointed at it with -Dcom.drarano.api.base=<MakerServer.url("")>.
// Run alone: java com.drarano.stubs.ApiFolder <folder>  (prints the setting).
package com.drarano.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

public final class ApiFolder implements HttpHandler {
    private final Path root;

    private ApiFolder(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    /** Serves everything under /v1/ on {@code server} (other contexts, e.g. /v1/reports, keep theirs) from {@code root}. */
    public static void mount(MakerServer server, Path root) {
        server.handle("/v1/", new ApiFolder(root));
    }

    public static void main(String[] args) throws IOException {
        MakerServer server = new MakerServer();
        mount(server, Paths.get(args[0]));
        System.out.println("-Dcom.drarano.api.base=" + server.url(""));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            MakerServer.answer(ex, 405, "{\"error\":\"GET only\"}");
            return;
        }
        Path file = fileFor(ex.getRequestURI().getPath());
        if (file == null) {
            MakerServer.answer(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String etag = "\"" + sha256(body) + "\"";
        Headers out = ex.getResponseHeaders();
        out.set("ETag", etag);
        out.set("Content-Type", file.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
        if (matches(ex.getRequestHeaders().getFirst("If-None-Match"), etag)) {
            ex.sendResponseHeaders(304, -1);
            ex.close();
            return;
        }
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            body = gzip(body);
            out.set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream stream = ex.getResponseBody()) {
            stream.write(body);
        }
    }

    /** The file for a request path, or null when there is none inside the folder. */
    private Path fileFor(String path) {
        Path direct = root.resolve(path.substring(1)).normalize();
        if (!direct.startsWith(root)) return null;
        if (Files.isRegularFile(direct)) return direct;
        Path json = direct.resolveSibling(direct.getFileName() + ".json");
        return Files.isRegularFile(json) ? json : null;
    }

    private static boolean matches(String ifNoneMatch, String etag) {
        if (ifNoneMatch == null) return false;
        for (String tag : ifNoneMatch.split(",")) {
            String t = tag.trim();
            if (t.startsWith("W/")) t = t.substring(2);
            if (t.equals("*") || t.equals(etag)) return true;
        }
        return false;
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(buf)) {
            gz.write(bytes);
        }
        return buf.toByteArray();
    }
}
