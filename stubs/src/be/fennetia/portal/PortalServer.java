/*
 * Stand-in for the news portal server (see the class comment below); not part of the app.
 */
package be.fennetia.portal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the news portal's REST API (a Drupal "services" endpoint), which cannot be reached
 * here. Not part of the app: a small working server (JDK com.sun.net.httpserver) over the data
 * file stubs/portal-data.json. It logs users in and hands out CSRF tokens, refuses calls without a
 * valid token (403), and filters, sorts and pages the articles, terms and sources it serves.
 * Start: {@code java be.fennetia.portal.PortalServer PORT [DATA_FILE]}; point the app at it with
 * the system property {@code diamondloupe.portal=http://127.0.0.1:PORT/}.
 */
public class PortalServer {
    private static final Gson GSON = new Gson();
    private final HttpServer http;
    private final String baseUrl;
    private final JsonObject data;
    /** Issued token -> number of calls made with it. */
    private final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    private volatile int tokenUses;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<JsonObject> submissions = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final List<String> devices = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Binds 127.0.0.1 on the given port (0: a free one) and serves the data file; a missing file
     * is looked up as class path resource "portal-data.json".
     */
    public PortalServer(int port, Path dataFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        String text;
        if (Files.exists(dataFile)) {
            text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = PortalServer.class.getClassLoader().getResourceAsStream("portal-data.json")) {
                if (in == null) {
                    throw new IOException("portal data not found: " + dataFile);
                }
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        data = JsonParser.parseString(text.replace("{portal}", baseUrl)).getAsJsonObject();
        long now = System.currentTimeMillis() / 1000;
        for (String list : new String[] {"articles", "sources"}) {
            for (JsonElement e : data.getAsJsonArray(list)) {
                JsonObject o = e.getAsJsonObject();
                o.addProperty("created", now - o.remove("created_hours_ago").getAsLong() * 3600);
                o.addProperty("changed", now - o.remove("changed_hours_ago").getAsLong() * 3600);
            }
        }
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/portal-data.json");
        System.out.println("Portal stand-in at " + new PortalServer(port, dataFile).getBaseUrl());
    }

    /** @return e.g. http://127.0.0.1:8080/ */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    /** Tokens stop working after this many calls each (0: never), like sessions timing out. */
    public void setTokenUses(int uses) {
        tokenUses = uses;
    }

    /** Ends every session: all issued tokens get 403 from now on. */
    public void expireTokens() {
        tokens.clear();
    }

    /** "METHOD path status" of every call so far. */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public List<JsonObject> getSubmissions() {
        return new ArrayList<>(submissions);
    }

    public List<String> getDevices() {
        return new ArrayList<>(devices);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (RuntimeException | ParseException e) {
            send(ex, 400, GSON.toJson(Collections.singletonList(String.valueOf(e.getMessage()))));
        } finally {
            ex.close();
        }
    }

    /** Logs a call before answering it, so a call the client makes after the answer is logged after it. */
    private void log(HttpExchange ex, int status) {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status);
    }

    private int route(HttpExchange ex) throws IOException, ParseException {
        List<String> path = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) {
                path.add(s);
            }
        }
        // An optional language prefix, e.g. /nl/api/...; the unprefixed form is English.
        if (!path.isEmpty() && !Arrays.asList("api", "push_notifications", "files", "news").contains(path.get(0))
                && !contains(data.getAsJsonArray("languages"), path.remove(0))) {
            return send(ex, 404, "[\"Unknown language\"]");
        }
        String route = ex.getRequestMethod() + " " + String.join("/", path);
        Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
        if (route.startsWith("GET files/")) {
            // Any name under files/ gets a freshly drawn 64x48 PNG with status 200, whereas the
            // portal serves the stored file or answers 404.
            return sendImage(ex, path.get(path.size() - 1));
        } else if (route.startsWith("GET news/")) {
            ex.getResponseHeaders().add("Content-Type", "text/html");
            // News pages get a placeholder page whose heading is the request path, not the article
            // page the Drupal portal would serve.
            return send(ex, 200, "<html><body><h1>" + String.join("/", path) + "</h1></body></html>");
        } else if (route.equals("POST api/user/login")) {
            return login(ex);
        } else if (!validToken(ex.getRequestHeaders().getFirst("X-CSRF-Token"))) {
            return send(ex, 403, "[\"Access denied for user anonymous\"]");
        } else if (route.equals("GET api/views/articles")) {
            return send(ex, 200, GSON.toJson(articles(q)));
        } else if (route.equals("GET api/entity_taxonomy_term")) {
            return send(ex, 200, GSON.toJson(terms(q)));
        } else if (route.equals("GET api/entity_node")) {
            return send(ex, 200, GSON.toJson(sources(q)));
        } else if (route.equals("POST api/suggest-an-article")) {
            JsonObject body = JsonParser.parseString(body(ex)).getAsJsonObject();
            submissions.add(body.getAsJsonObject("submission"));
            return send(ex, 200, GSON.toJson("Thank you, your suggestion was received."));
        } else if (route.equals("POST push_notifications")) {
            devices.add(JsonParser.parseString(body(ex)).getAsJsonObject().get("token").getAsString());
            return send(ex, 200, "{\"success\":1}");
        }
        return send(ex, 404, "[\"Not found\"]");
    }

    /** Checks username and password; answers a new session (cookie) and CSRF token, or 401. */
    private int login(HttpExchange ex) throws IOException {
        JsonObject credentials = JsonParser.parseString(body(ex)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (account.get("username").equals(credentials.get("username"))
                    && account.get("password").equals(credentials.get("password"))) {
                String sessid = UUID.randomUUID().toString().replace("-", "");
                String token = UUID.randomUUID().toString();
                tokens.put(token, 0);
                JsonObject answer = new JsonObject();
                answer.addProperty("sessid", sessid);
                answer.addProperty("session_name", "SESSportal");
                answer.addProperty("token", token);
                JsonObject user = new JsonObject();
                user.add("uid", account.get("uid"));
                user.add("name", account.get("username"));
                answer.add("user", user);
                ex.getResponseHeaders().add("Set-Cookie", "SESSportal=" + sessid + "; Path=/; HttpOnly");
                return send(ex, 200, answer.toString());
            }
        }
        return send(ex, 401, "[\"Wrong username or password.\"]");
    }

    private boolean validToken(String token) {
        if (token == null) {
            return false;
        }
        // Only the X-CSRF-Token header is checked and the session cookie from login is never read
        // back, whereas Drupal ties the token to the session, so a token sent without its cookie
        // passes here but fails there.
        Integer uses = tokens.computeIfPresent(token, (t, n) -> n + 1);
        return uses != null && (tokenUses == 0 || uses <= tokenUses);
    }

    /** The articles view: filters, sort_by/sort_order, offset/limit (default 10). */
    private List<JsonObject> articles(Map<String, List<String>> q) throws ParseException {
        List<Predicate<JsonObject>> filters = new ArrayList<>();
        if (q.containsKey("nid")) {
            filters.add(a -> q.get("nid").contains(a.get("nid").getAsString()));
        }
        if (q.containsKey("field_category_tid[]")) {
            filters.add(a -> anyOf(a.get("category_id").getAsString(), q.get("field_category_tid[]")));
        }
        if (q.containsKey("field_tags_tid[]")) {
            filters.add(a -> anyOf(a.get("tag_id").getAsString(), q.get("field_tags_tid[]")));
        }
        if (q.containsKey("keys")) {
            String keys = first(q, "keys").toLowerCase();
            filters.add(a -> (a.get("title").getAsString() + " " + a.get("body").getAsString()).toLowerCase().contains(keys));
        }
        if (q.containsKey("since[min]")) {
            long min = seconds(first(q, "since[min]"));
            filters.add(a -> a.get("changed").getAsLong() >= min);
        }
        if (q.containsKey("since[max]")) {
            long max = seconds(first(q, "since[max]"));
            filters.add(a -> a.get("changed").getAsLong() <= max);
        }
        String sortBy = q.containsKey("sort_by") ? first(q, "sort_by") : "created";
        Comparator<JsonObject> order = Comparator.comparing(a -> sortKey(a.get(sortBy)));
        if (!"ASC".equalsIgnoreCase(first(q, "sort_order"))) {
            order = order.reversed();
        }
        int offset = q.containsKey("offset") ? Integer.parseInt(first(q, "offset")) : 0;
        int limit = q.containsKey("limit") ? Integer.parseInt(first(q, "limit")) : 10;
        return objects("articles").stream().filter(a -> filters.stream().allMatch(f -> f.test(a)))
                .sorted(order).skip(offset).limit(limit).collect(java.util.stream.Collectors.toList());
    }

    /** Taxonomy terms of parameters[vid], of the languages asked for, with only the fields asked for. */
    private List<JsonObject> terms(Map<String, List<String>> q) {
        List<String> languages = q.get("parameters[language][]");
        List<String> fields = q.containsKey("fields") ? Arrays.asList(first(q, "fields").split(",")) : null;
        int pageSize = q.containsKey("pagesize") ? Integer.parseInt(first(q, "pagesize")) : 20;
        int page = q.containsKey("page") ? Integer.parseInt(first(q, "page")) : 0;
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject term : objects("terms")) {
            if (term.get("vid").getAsString().equals(first(q, "parameters[vid]"))
                    && (languages == null || languages.contains(term.get("language").getAsString()))) {
                JsonObject out = new JsonObject();
                for (Map.Entry<String, JsonElement> field : term.entrySet()) {
                    if (fields == null || fields.contains(field.getKey())) {
                        out.add(field.getKey(), field.getValue());
                    }
                }
                result.add(out);
            }
        }
        return result.subList(Math.min(result.size(), page * pageSize), Math.min(result.size(), (page + 1) * pageSize));
    }

    /** Nodes of parameters[type] changed after parameters[since] (epoch seconds). */
    private List<JsonObject> sources(Map<String, List<String>> q) {
        long since = q.containsKey("parameters[since]") ? Long.parseLong(first(q, "parameters[since]")) : 0;
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject node : objects("sources")) {
            if (node.get("type").getAsString().equals(first(q, "parameters[type]")) && node.get("changed").getAsLong() > since) {
                result.add(node);
            }
        }
        return result;
    }

    /** A small solid PNG, its colour taken from the file name. */
    private int sendImage(HttpExchange ex, String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.4f, 0.8f));
        g.fillRect(0, 0, 64, 48);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().add("Content-Type", "image/png");
        log(ex, 200);
        ex.sendResponseHeaders(200, png.size());
        ex.getResponseBody().write(png.toByteArray());
        return 200;
    }

    private List<JsonObject> objects(String list) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(list)) {
            result.add(e.getAsJsonObject());
        }
        return result;
    }

    private static boolean anyOf(String commaSeparated, List<String> wanted) {
        for (String id : commaSeparated.split(",")) {
            if (wanted.contains(id.trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Numbers compare as numbers, anything else as text. */
    private static Comparable<Object> sortKey(JsonElement value) {
        String s = value == null ? "" : value.getAsString();
        Comparable<?> key = s.matches("-?\\d+") ? (Comparable<?>) Long.valueOf(s) : s;
        @SuppressWarnings("unchecked")
        Comparable<Object> result = (Comparable<Object>) key;
        return result;
    }

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd", CET, to epoch seconds. */
    private static long seconds(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("CET"));
        return format.parse(date).getTime() / 1000;
    }

    private static String first(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                q.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return q;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private int send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().putIfAbsent("Content-Type", Collections.singletonList("application/json"));
        log(ex, status);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        return status;
    }
}
