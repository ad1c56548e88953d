/*
 * Stand-in for the player's backend and for AWS S3, used by the tests and by the start command.
 * A small HTTP server on loopback (com.sun.net.httpserver). The app is pointed at it with the
 * system property screeno.backend.origin = origin().
 *
 * Answers (POST endpoints matched by the last path segment):
 *   checkPairing, pairScreenWithDevice, getPlayListForScreen, getCampaignForApp,
 *   postPlayerLogs, uploadScreenShot; GET /media/<name>; PUT of any other path = S3 PutObject
 *   (path style, aws-chunked bodies de-chunked, ETag = hex MD5). Anything else: 404.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStandIn {

    private static final class Screen {
        final String code, name, userId, id;
        Screen(String code, String name, String userId, String id) {
            this.code = code; this.name = name; this.userId = userId; this.id = id;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Screen> screens = new ArrayList<>();
    private final Map<String, String> playlists = new LinkedHashMap<>();
    private final Map<String, String> campaigns = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new LinkedHashMap<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, JSONObject> lastBodies = new LinkedHashMap<>();
    private final Map<String, byte[]> s3Objects = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> s3Headers = new LinkedHashMap<>();
    private Map<String, String> lastUpload;
    private byte[] lastUploadBytes;
    private boolean refuseLogs;

    private BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static BackendStandIn start() {
        try {
            BackendStandIn b = new BackendStandIn();
            b.server.start();
            return b;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start backend stand-in", e);
        }
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- set-up ----

    public synchronized void addScreen(String pairingCode, String screenName, String userId, String id) {
        screens.add(new Screen(pairingCode, screenName, userId, id));
    }

    public synchronized void setPlaylists(String screenName, String jsonArray) { playlists.put(screenName, jsonArray); }

    public synchronized void setCampaigns(String screenId, String jsonObject) { campaigns.put(screenId, jsonObject); }

    public synchronized void addMedia(String name, byte[] bytes) { media.put(name, bytes.clone()); }

    public String mediaUrl(String name) {
        return origin() + "/media/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** While true, postPlayerLogs answers HTTP 500 and keeps nothing. */
    public synchronized void refuseLogs(boolean refuse) { refuseLogs = refuse; }

    // ---- what was posted ----

    /** The "log" objects accepted by postPlayerLogs, in order. */
    public synchronized List<JSONObject> postedLogs() { return new ArrayList<>(logs); }

    /** Every request seen, as "METHOD /path". */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** Last JSON body posted to an endpoint (by last path segment, e.g. "checkPairing"), or null. */
    public synchronized JSONObject lastBody(String endpointName) { return lastBodies.get(endpointName); }

    /** Text parts of the last uploadScreenShot, or null. */
    public synchronized Map<String, String> lastUpload() {
        return lastUpload == null ? null : new LinkedHashMap<>(lastUpload);
    }

    /** File bytes of the last uploadScreenShot, or null. */
    public synchronized byte[] lastUploadBytes() { return lastUploadBytes == null ? null : lastUploadBytes.clone(); }

    /** Objects PUT to S3, keyed by full path, e.g. "/bucket/u1/2026-01-01/screen/lobby/ad.png___1000". */
    public synchronized Map<String, byte[]> s3Objects() { return new LinkedHashMap<>(s3Objects); }

    /** x-amz-meta-* headers (lower-case names) of the S3 object at that path, or an empty map. */
    public synchronized Map<String, String> s3Metadata(String path) {
        Map<String, String> out = new TreeMap<>();
        Map<String, String> h = s3Headers.get(path);
        if (h != null) h.forEach((k, v) -> { if (k.startsWith("x-amz-meta-")) out.put(k, v); });
        return out;
    }

    // ---- serving ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            synchronized (this) { requests.add(method + " " + path); }
            byte[] body = ex.getRequestBody().readAllBytes();
            String last = path.substring(path.lastIndexOf('/') + 1);

            if (method.equals("GET") && path.startsWith("/media/")) {
                byte[] bytes;
                String name = path.substring("/media/".length());
                synchronized (this) { bytes = media.get(name); }
                if (bytes == null) { send(ex, 404, "text/plain", "not found"); return; }
                String type = URLConnection.guessContentTypeFromName(name);
                send(ex, 200, type != null ? type : "application/octet-stream", bytes);
            } else if (method.equals("POST") && last.equals("uploadScreenShot")) {
                uploadScreenShot(ex, body);
            } else if (method.equals("POST") && isJsonEndpoint(last)) {
                JSONObject json;
                try {
                    json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    send(ex, 400, "text/plain", "bad json");
                    return;
                }
                String answer;
                synchronized (this) {
                    if (last.equals("postPlayerLogs") && refuseLogs) {
                        answer = null;
                    } else {
                        lastBodies.put(last, json);
                        answer = answerJson(last, json);
                    }
                }
                if (answer == null) send(ex, 500, "application/json", "{\"message\":\"logs refused\"}");
                else send(ex, 200, "application/json; charset=utf-8", answer);
            } else if (method.equals("PUT")) {
                putS3(ex, path, body);
            } else {
                // A GET of an object stored by a PUT here is not served: every GET outside /media/
                // answers 404, unlike S3, which returns the stored object.
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            try { send(ex, 500, "text/plain", String.valueOf(e)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private static boolean isJsonEndpoint(String last) {
        return last.equals("checkPairing") || last.equals("pairScreenWithDevice")
                || last.equals("getPlayListForScreen") || last.equals("getCampaignForApp")
                || last.equals("postPlayerLogs");
    }

    /** Called with the lock held. */
    private String answerJson(String endpoint, JSONObject in) throws Exception {
        switch (endpoint) {
            case "checkPairing": {
                String name = in.optString("screen_name"), user = in.optString("user_id");
                JSONObject data = new JSONObject().put("paired", false);
                for (Screen s : screens) {
                    if (s.name.equals(name) && s.userId.equals(user)) {
                        data = new JSONObject().put("paired", true).put("_id", s.id);
                        break;
                    }
                }
                return new JSONObject().put("data", data).toString();
            }
            case "pairScreenWithDevice": {
                String code = in.optString("pairing_code");
                for (Screen s : screens) {
                    if (s.code.equals(code)) {
                        return new JSONObject().put("screen_name", s.name).put("user_id", s.userId).toString();
                    }
                }
                return new JSONObject().put("message", "Invalid pairing code").toString();
            }
            case "getPlayListForScreen": {
                String p = playlists.get(in.optString("screen_name"));
                return p != null ? new JSONArray(p).toString() : "[]";
            }
            case "getCampaignForApp": {
                String c = campaigns.get(in.optString("screen_id"));
                return c != null ? new JSONObject(c).toString() : "{\"campaigns\":[]}";
            }
            default: { // postPlayerLogs
                JSONObject log = in.optJSONObject("log");
                logs.add(log != null ? log : in);
                return "{\"status\":\"ok\"}";
            }
        }
    }

    private void uploadScreenShot(HttpExchange ex, byte[] body) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = null;
        for (String p : type.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) { send(ex, 400, "text/plain", "no multipart boundary"); return; }

        // Latin-1 maps bytes 1:1 to chars, so the file part survives the round trip.
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        Map<String, String> parts = new LinkedHashMap<>();
        byte[] file = null;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            pos += delim.length();
            if (s.startsWith("--", pos)) break;
            int lineEnd = s.indexOf("\r\n", pos);
            int next = lineEnd < 0 ? -1 : s.indexOf("\r\n" + delim, lineEnd + 2);
            if (next < 0) break;
            String part = s.substring(lineEnd + 2, next);
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd >= 0) {
                String headers = part.substring(0, headEnd);
                byte[] content = part.substring(headEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = param(headers, "name");
                if (param(headers, "filename") != null || "file_feild".equals(name)) file = content;
                else if (name != null) parts.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        String shot = parts.getOrDefault("screenshot_name", "screenshot") + ".jpg";
        synchronized (this) {
            lastUpload = parts;
            lastUploadBytes = file;
            if (file != null) media.put(shot, file);
        }
        send(ex, 200, "application/json; charset=utf-8", new JSONObject().put("url", mediaUrl(shot)).toString().replace("\\/", "/"));
    }

    /** Value of name="..." in a part's headers (case-insensitive, not matching "filename" for "name"). */
    private static String param(String headers, String key) {
        String lower = headers.toLowerCase();
        int i = -1;
        while ((i = lower.indexOf(key + "=\"", i + 1)) >= 0) {
            char before = i == 0 ? ' ' : lower.charAt(i - 1);
            if (before == ' ' || before == ';') {
                int start = i + key.length() + 2, end = headers.indexOf('"', start);
                return end < 0 ? null : headers.substring(start, end);
            }
        }
        return null;
    }

    private void putS3(HttpExchange ex, String path, byte[] body) throws Exception {
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        // Streaming bodies are de-chunked without checking any chunk signature, and the request
        // signature is not checked either, whereas S3 rejects a PUT whose signature does not
        // verify.
        byte[] content = sha != null && sha.startsWith("STREAMING-") ? deChunk(body) : body;
        Map<String, String> headers = new TreeMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
        synchronized (this) {
            // A PUT always succeeds and is stored under its full path whether or not the bucket
            // exists, whereas S3 answers NoSuchBucket for an unknown bucket.
            s3Objects.put(path, content);
            s3Headers.put(path, headers);
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) md5.append(String.format("%02x", b));
        // The ETag is the bare hex MD5, whereas S3 sends the same digest of a single-part upload
        // wrapped in double quotes.
        ex.getResponseHeaders().set("ETag", md5.toString());
        ex.sendResponseHeaders(200, -1);
    }

    /** Decodes aws-chunked: "<hex size>;chunk-signature=<sig>\r\n<data>\r\n" ... ending with size 0. */
    private static byte[] deChunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < body.length) {
            int crlf = i;
            while (crlf + 1 < body.length && !(body[crlf] == '\r' && body[crlf + 1] == '\n')) crlf++;
            String head = new String(body, i, crlf - i, StandardCharsets.ISO_8859_1);
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            i = crlf + 2;
            if (size == 0) break;
            out.write(body, i, size);
            i += size + 2;
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
