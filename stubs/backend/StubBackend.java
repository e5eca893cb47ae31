// A small stand-in for the app's REST backend (the 33 endpoints of data/api/*ApiService.kt), used for
// runs and tests: an HTTP server on 127.0.0.1 built on the JDK's com.sun.net.httpserver and Gson, with
// in-memory state loaded from stubs/backend/seed/seed.json. It also stores and serves the video and
// image files (uploads, downloads, thumbnails, avatars), all at URLs on this same server.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Routes from Api are kept in a list in registration order, each path split on "/", and exchange
 * matches /api/ requests to the first route with the same method, segment count and segments
 * (case-insensitive; "{}" captures the URL-decoded segment into Req.params), checking a Bearer
 * token against State.tokens for routes not marked open. Other paths go to file, which serves a
 * stored Blob on GET or HEAD, or stores an upload body under a slot from State.uploadSlots and
 * answers 201 with no body. After the body is read, routing and handling run while synchronized on
 * state, so requests are handled one at a time despite the eight pool threads, and the public
 * accessors lock the same object. An ApiError becomes its status with an {"Errors":[...]} body,
 * number and type failures become 400, any other RuntimeException becomes 500, and a null handler
 * result is sent as {}. Req lower-cases query names and offers helpers for path ids, numbers,
 * flags, JSON bodies and multipart parts.
 */
public final class StubBackend {

    /** A device token entry kept by /api/Devices/registry and /changetoken. */
    public record Device(String email, String firebaseToken, boolean android) {}

    /** An error answer: its status and the lines of its {"Errors":[...]} body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String[] lines;

        ApiError(int status, String... lines) {
            super(String.join("\n", lines));
            this.status = status;
            this.lines = lines;
        }
    }

    interface Handler {
        JsonElement handle(Req req);
    }

    interface RouteSink {
        void add(String method, String path, boolean open, Handler handler);
    }

    private record Route(String method, String[] parts, boolean open, Handler handler) {}

    record Part(String name, String fileName, String contentType, byte[] bytes) {}

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final boolean LOG = Boolean.getBoolean("stub.log");

    private final HttpServer server;
    private final ExecutorService pool;
    private final State state;
    private final List<Route> routes = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();

    private StubBackend(int port, File seedDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        state = new State(seedDir, "http://127.0.0.1:" + server.getAddress().getPort());
        new Api(state).register((method, path, open, h) -> routes.add(new Route(method, path.split("/"), open, h)));
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one) with the state of seedDir/seed.json. */
    public static StubBackend start(int port, File seedDir) {
        try {
            return new StubBackend(port, seedDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** For example "http://127.0.0.1:8080", without a trailing slash. */
    public String baseUrl() {
        return state.base;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The UserModel JSON of the account with this email (case-insensitive), or null. */
    public JsonObject userByEmail(String email) {
        synchronized (state) {
            State.User u = state.userByEmail(email);
            return u == null ? null : state.userJson(u);
        }
    }

    /** How many requests this server has received. */
    public int requests() {
        return requests.get();
    }

    /** A copy of the device registry: device id to its user's email and Firebase token. */
    public Map<String, Device> devices() {
        synchronized (state) {
            return new LinkedHashMap<>(state.devices);
        }
    }

    /** Arguments: [port] [seed folder]; the port defaults to -Dstub.port, else 8080. */
    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8080"));
        StubBackend backend = start(port, new File(args.length > 1 ? args[1] : "stubs/backend/seed"));
        System.out.println(backend.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8", method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getRawPath();
        requests.incrementAndGet();
        try (ex) {
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                synchronized (state) {
                    if (path.toLowerCase(Locale.ROOT).startsWith("/api/")) {
                        JsonElement result = dispatch(new Req(ex, body), method, path.split("/"));
                        out = GSON.toJson(result == null ? new JsonObject() : result).getBytes(UTF_8);
                    } else {
                        State.Blob blob = file(new Req(ex, body), method, path.substring(1));
                        status = blob == null ? 201 : 200;
                        type = blob == null ? type : blob.contentType();
                        out = blob == null ? new byte[0] : blob.bytes();
                    }
                }
            } catch (ApiError e) {
                status = e.status;
                out = errors(e.lines);
            } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException e) {
                status = 400;
                out = errors("The request holds a value of the wrong type (" + e.getMessage() + ").");
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                out = errors(e.toString());
            }
            if (LOG) System.out.println(method + " " + ex.getRequestURI() + " -> " + status);
            ex.getResponseHeaders().set("Content-Type", type);
            if (method.equals("HEAD")) ex.getResponseHeaders().set("Content-Length", String.valueOf(out.length));
            ex.sendResponseHeaders(status, out.length == 0 || method.equals("HEAD") ? -1 : out.length);
            if (out.length > 0 && !method.equals("HEAD")) ex.getResponseBody().write(out);
        }
    }

    private static byte[] errors(String... lines) {
        return GSON.toJson(State.obj("Errors", lines)).getBytes(UTF_8);
    }

    /** Finds the route (paths match case-insensitively, {} takes any segment) and checks the token. */
    private JsonElement dispatch(Req req, String method, String[] parts) {
        for (Route route : routes) {
            if (!route.method.equals(method) || route.parts.length != parts.length) continue;
            req.params.clear();
            boolean match = true;
            for (int i = 0; i < parts.length && match; i++) {
                if (route.parts[i].equals("{}")) req.params.add(URLDecoder.decode(parts[i], UTF_8));
                else match = route.parts[i].equalsIgnoreCase(parts[i]);
            }
            if (!match) continue;
            if (!route.open) {
                String auth = req.ex.getRequestHeaders().getFirst("Authorization");
                boolean bearer = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7);
                Long userId = bearer ? state.tokens.get(auth.substring(7).trim()) : null;
                req.user = userId == null ? null : state.users.get(userId);
                if (req.user == null) throw new ApiError(401, "Authorization has been denied for this request.");
            }
            return route.handler.handle(req);
        }
        throw new ApiError(404, "No endpoint " + method + " " + String.join("/", parts));
    }

    /**
     * GET serves a stored file. PUT or POST to an upload URL from GetSasUrlForUpload stores the body
     * (the raw bytes, or the file part of a multipart body) and gives null.
     */
    private State.Blob file(Req req, String method, String path) {
        if (method.equals("GET") || method.equals("HEAD")) {
            State.Blob blob = state.blobs.get(path);
            if (blob == null) throw new ApiError(404, "No file at /" + path);
            return blob;
        }
        if (!method.equals("PUT") && !method.equals("POST") || !state.uploadSlots.containsKey(path)) {
            throw new ApiError(404, "No upload URL /" + path);
        }
        String type = req.ex.getRequestHeaders().getFirst("Content-Type");
        Part part = type != null && type.startsWith("multipart/form-data") ? req.part(null) : null;
        byte[] bytes = part != null ? part.bytes() : req.body;
        if (bytes.length == 0) throw new ApiError(400, "The uploaded file is empty.");
        state.blobs.put(path, new State.Blob(State.type(path), bytes));
        return null;
    }

    /** One request: path parameters, query (lower-case names), body and the token's user. */
    static final class Req {
        final HttpExchange ex;
        final byte[] body;
        final List<String> params = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        State.User user;

        Req(HttpExchange ex, byte[] body) {
            this.ex = ex;
            this.body = body;
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8).toLowerCase(Locale.ROOT);
                if (!name.isEmpty()) query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }

        String q(String name) {
            return query.get(name.toLowerCase(Locale.ROOT));
        }

        /** The path id. */
        long id() {
            return number(params.get(0), "id");
        }

        /** A whole-number query parameter; without a default it is required. */
        long num(String name, Long def) {
            String v = q(name);
            if (v != null && !v.isBlank()) return number(v, name);
            if (def == null) throw new ApiError(400, "The query parameter " + name + " is required.");
            return def;
        }

        boolean flag(String name) {
            return "true".equalsIgnoreCase(q(name)) || "1".equals(q(name));
        }

        static long number(String v, String name) {
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, name + " must be a whole number, not \"" + v + "\".");
            }
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, UTF_8));
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (JsonParseException e) {
                throw new ApiError(400, "The request body is not valid JSON.");
            }
            throw new ApiError(400, "A JSON object body is required.");
        }

        /** The multipart/form-data part with this name (null: the first part carrying a file). */
        Part part(String name) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) throw new ApiError(400, "A multipart/form-data body is required.");
            String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim();
            // ISO-8859-1 maps each byte to one char, so string positions are byte positions.
            String all = new String(body, ISO_8859_1);
            for (int start = all.indexOf(boundary); start >= 0; ) {
                int headEnd = all.indexOf("\r\n\r\n", start), next = all.indexOf("\r\n" + boundary, headEnd + 4);
                if (headEnd < 0 || next < 0) break;
                String head = all.substring(start + boundary.length(), headEnd);
                String partName = attribute(head, "name"), fileName = attribute(head, "filename"), contentType = "";
                for (String line : head.split("\r\n")) {
                    if (line.regionMatches(true, 0, "Content-Type:", 0, 13)) contentType = line.substring(13).trim();
                }
                if (name == null ? fileName != null : name.equals(partName)) {
                    return new Part(partName, fileName == null ? "" : new String(fileName.getBytes(ISO_8859_1), UTF_8),
                            contentType, all.substring(headEnd + 4, next).getBytes(ISO_8859_1));
                }
                start = next + 2;
            }
            return null;
        }

        private static String attribute(String head, String key) {
            int at = head.indexOf("; " + key + "=\"");
            return at < 0 ? null : head.substring(at + key.length() + 4, head.indexOf('"', at + key.length() + 4));
        }
    }
}
