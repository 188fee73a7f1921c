/*
 * Stand-in for the app's CMS/MTS portal, e-edition server and the fixed third-party hosts, for tests and the
 * start example.
 *
 * One port on localhost, three roots: /cms/ (config url and media_url: 360 and MTS APIs, custom config, images,
 * logos, web pages and widget scripts), /mynews/ (config my_news_url: the e-edition server) and / (Syncronex,
 * Piano and Facebook Graph, matched on the path only). Data comes from the files in data.dir; what requests
 * change (sign-ups, follows, reservations, coverage PINs...) lives in memory until the server stops.
 * Run alone: java -cp gson.jar:classes standin.StandInServer [server.properties]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer {
    /** One request as the server understood it: the decrypted, URL-decoded parameters. */
    public record Received(String method, String root, String path, Map<String, String> params, String body) { }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Pattern API_PATH = Pattern.compile("api/v(\\d+)/(.*)");
    private static final Pattern QUERY_TEXT = Pattern.compile("[^=&]+=[^&]*(&[^=&]+=[^&]*)*");

    private final HttpServer _http;
    private final Properties _settings;
    private final Store _store;
    private final Cms _cms;
    private final MyNews _myNews;
    private final ThirdParty _thirdParty;
    private final List<Received> _received = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) {
        StandInServer server = start(loadSettings(args.length > 0 ? Paths.get(args[0]) : null), -1);
        System.out.println("Stand-in server listening at " + server.baseUrl() + " (cms/, mynews/)");
    }

    /** Starts on the port from server.properties. */
    public static StandInServer start() { return start(loadSettings(null), -1); }
    public static StandInServer start(int port) { return start(loadSettings(null), port); }

    private static StandInServer start(Properties settings, int port) {
        try {
            return new StandInServer(settings, port >= 0 ? port : Integer.parseInt(settings.getProperty("port", "8360")));
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server can't start: " + e.getMessage(), e);
        }
    }

    private StandInServer(Properties settings, int port) throws IOException {
        _settings = settings;
        _store = new Store(Paths.get(settings.getProperty("data.dir")), settings);
        _cms = new Cms(_store);
        _myNews = new MyNews(_store, _cms);
        _thirdParty = new ThirdParty(_store);
        _http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _http.createContext("/cms/", ex -> handle(ex, "cms"));
        _http.createContext("/mynews/", ex -> handle(ex, "mynews"));
        _http.createContext("/", ex -> handle(ex, ""));
        _http.setExecutor(Executors.newCachedThreadPool());
        _http.start();
    }

    public void stop() {
        _http.stop(0);
        ((ExecutorService) _http.getExecutor()).shutdownNow();
    }

    /** http://localhost:{port}/ ; the app's roots are baseUrl() + "cms/" and baseUrl() + "mynews/". */
    public String baseUrl() { return "http://localhost:" + _http.getAddress().getPort() + "/"; }

    /** Every request received so far, oldest first. */
    public List<Received> received() {
        synchronized (_received) {
            return new ArrayList<>(_received);
        }
    }

    /** server.properties: the file given, else -Dstandin.settings, else stubs/server/ or the working directory. */
    private static Properties loadSettings(Path file) {
        if (file == null && System.getProperty("standin.settings") != null)
            file = Paths.get(System.getProperty("standin.settings"));
        if (file == null)
            file = Files.exists(Paths.get("stubs/server/server.properties")) ? Paths.get("stubs/server/server.properties") : Paths.get("server.properties");
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in settings not found: " + file.toAbsolutePath(), e);
        }
        settings.setProperty("data.dir", file.toAbsolutePath().getParent().resolve(settings.getProperty("data.dir", "data")).normalize().toString());
        return settings;
    }

    /** A request: root "cms", "mynews" or "" (third parties); path without root, API version and end slashes. */
    record Req(String method, String root, String path, int version, Map<String, String> params, String body, Headers headers) {
        String p(String key) { return params.getOrDefault(key, ""); }

        long l(String key, long def) {
            try { return Long.parseLong(p(key).trim()); } catch (NumberFormatException e) { return def; }
        }

        double d(String key, double def) {
            try { return Double.parseDouble(p(key).trim()); } catch (NumberFormatException e) { return def; }
        }
    }

    /** A response; "{cms}" and "{mynews}" in text bodies become this server's roots. */
    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        static Reply text(int status, String type, String text) {
            return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
        }
        static Reply json(JsonElement e) { return text(200, "application/json; charset=utf-8", GSON.toJson(e)); }
        static Reply html(int status, String html) { return text(status, "text/html; charset=utf-8", html); }

        /** What the app's Download reads as "answered, no data": 400 with the reason in X-Quavazo-Error. */
        static Reply noData(String why) {
            Reply r = text(400, "application/json; charset=utf-8", GSON.toJson(Store.obj("Error", why)));
            r.headers.put("X-Quavazo-Error", why);
            return r;
        }

        static Reply file(Path file, String type) {
            try {
                return new Reply(200, type, Files.readAllBytes(file), new LinkedHashMap<>());
            } catch (IOException e) {
                return noData("No file " + file.getFileName());
            }
        }
    }

    private void handle(HttpExchange ex, String root) {
        try (InputStream in = ex.getRequestBody()) {
            String path = ex.getRequestURI().getPath().substring(root.isEmpty() ? 1 : root.length() + 2).replaceAll("/+$", "");
            Matcher m = API_PATH.matcher(path);
            int version = m.matches() ? Integer.parseInt(m.group(1)) : 0;
            path = m.matches() ? m.group(2) : path;
            Map<String, String> params = new LinkedHashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                // An encrypted query is one Base64 block ('/' sent as %2F, '+' raw) before any plain "&k=v".
                int amp = query.indexOf('&');
                String plain = decrypt(amp < 0 ? query : query.substring(0, amp), root);
                parseQuery(plain == null ? query : plain + (amp < 0 ? "" : query.substring(amp)), params);
            }
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8), type = ex.getRequestHeaders().getFirst("Content-Type");
            if ((type == null || type.contains("form-urlencoded")) && QUERY_TEXT.matcher(body.trim()).matches())
                parseQuery(body.trim(), params);

            Req req = new Req(ex.getRequestMethod(), root, path, version, params, body, ex.getRequestHeaders());
            _received.add(new Received(req.method(), root, path, Collections.unmodifiableMap(params), body));
            Reply reply;
            synchronized (_store) {  // one request at a time: data and state are plain JSON trees
                reply = root.equals("cms") ? _cms.handle(req) : root.equals("mynews") ? _myNews.handle(req) : _thirdParty.handle(req);
            }
            send(ex, reply != null ? reply : Reply.text(404, "text/plain", "Not served by the stand-in: " + ex.getRequestURI().getPath()));
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, Reply.text(500, "text/plain", String.valueOf(e))); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] body = reply.body();
        if (reply.type().startsWith("text/") || reply.type().startsWith("application/json"))
            body = new String(body, StandardCharsets.UTF_8).replace("{cms}", baseUrl() + "cms/").replace("{mynews}", baseUrl() + "mynews/")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type());
        reply.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            ex.getResponseBody().write(body);  // the exchange closes it
    }

    private static void parseQuery(String query, Map<String, String> into) {
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                into.putIfAbsent(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /**
     * The plain "k=v&..." text of a query encrypted the app's way (TripleDes: DESede/ECB/PKCS5Padding, key = the
     * UTF-8 bytes of a 24-character key, Base64) with a key of this root; null when it is not one.
     */
    private String decrypt(String block, String root) {
        if (!block.matches("[A-Za-z0-9+/%]+=*"))
            return null;
        byte[] cipherText;
        try {
            cipherText = Base64.getDecoder().decode(block.replaceAll("%2[Ff]", "/").replaceAll("%2[Bb]", "+").replaceAll("%3[Dd]", "="));
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (String key : root.equals("cms") ? new String[] { "key.360", "key.mts", "key.user", "key.push" } : new String[] { "key.360" }) {
            try {
                Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(_settings.getProperty(key).getBytes(StandardCharsets.UTF_8), "DESede"));
                String plain = new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
                if (QUERY_TEXT.matcher(plain).matches())
                    return plain;
            } catch (Exception e) {
                // not this key: try the next one
            }
        }
        return null;
    }
}
