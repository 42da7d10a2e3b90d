// Stands in for the app's API server: feeds, likes, follows, flips, read marks, search, ads, usage, images.
package flipboard.stub;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.*;
import javax.imageio.ImageIO;

/** Answers from the data file and from what the app posted (kept in memory). */
public class ApiServer {
    final HttpServer server;
    final JsonObject data;
    final Map<String, JsonArray> posted = new HashMap<>(); // bodies per POST path, read back by GET
    final Set<String> liked = new HashSet<>(), read = new HashSet<>(), following = new HashSet<>();

    ApiServer(int port, JsonObject data) throws IOException {
        this.data = data;
        for (JsonElement id : data.getAsJsonObject("user").getAsJsonArray("following")) following.add(id.getAsString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port, String dataFile) throws IOException {
        return new ApiServer(port, JsonParser.parseString(Files.readString(Paths.get(dataFile))).getAsJsonObject());
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        System.out.println("listening on 127.0.0.1:" + start(Integer.parseInt(args[0]), args[1]).getPort());
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], URLDecoder.decode(p.length > 1 ? p[1] : "", "UTF-8"));
        }
        byte[] body;
        String type = "application/json";
        int code = 200;
        try {
            if (path.startsWith("/images/")) {
                body = png(path);
                type = "image/png";
            } else {
                JsonElement out = ex.getRequestMethod().equals("POST")
                        ? post(path, JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject())
                        : get(path, q);
                if (out == null) code = 404;
                body = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            code = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    JsonElement post(String path, JsonObject b) {
        posted.computeIfAbsent(path, k -> new JsonArray()).add(b);
        if (path.equals("/like")) mark(liked, b.get("liked").getAsBoolean(), b.get("id"));
        if (path.equals("/follow")) mark(following, b.get("follow").getAsBoolean(), b.get("section"));
        if (path.matches("/(un)?read")) for (JsonElement id : b.getAsJsonArray("items")) mark(read, path.equals("/read"), id);
        return JsonParser.parseString("{\"success\":true}");
    }

    static void mark(Set<String> set, boolean on, JsonElement id) {
        if (on) set.add(id.getAsString()); else set.remove(id.getAsString());
    }

    JsonElement get(String path, Map<String, String> q) {
        JsonArray found = new JsonArray();
        switch (path) {
            case "/config": return data.get("config");
            case "/user": {
                JsonObject u = data.getAsJsonObject("user").deepCopy();
                u.add("following", new Gson().toJsonTree(following));
                return u;
            }
            case "/feed": {
                for (JsonElement s : data.getAsJsonArray("sections")) {
                    if (!s.getAsJsonObject().get("remoteid").getAsString().equals(q.get("section"))) continue;
                    return page(s.getAsJsonObject().deepCopy(), s.getAsJsonObject().getAsJsonArray("items"), q.get("pageKey"), 3);
                }
                return new JsonObject(); // unknown section: an empty feed
            }
            case "/search":
                walk(i -> { if (String.valueOf(i.get("title")).toLowerCase().contains(q.get("q").toLowerCase())) found.add(state(i)); });
                return found;
            case "/related": {
                JsonObject rel = data.getAsJsonObject("related").getAsJsonObject(q.get("id"));
                if (rel == null) return null;
                for (JsonElement id : rel.getAsJsonArray("ids")) walk(i -> { if (id.equals(i.get("id"))) found.add(state(i)); });
                JsonObject mag = new JsonObject();
                mag.addProperty("type", "magazine");
                mag.add("title", rel.get("title"));
                mag.add("items", found);
                return mag;
            }
            case "/ads": // ads with a "section" go to that section only
                for (JsonElement a : data.getAsJsonArray("ads")) if (!a.getAsJsonObject().has("section") || a.getAsJsonObject().get("section").getAsString().equals(q.get("section"))) found.add(a);
                return found;
            case "/community":
                return page(new JsonObject(), data.getAsJsonObject("community").getAsJsonArray(q.get("group")), q.get("pageKey"), 2);
            case "/flipmag": {
                walk(i -> { if (i.has("sourceMagazineURL") && i.get("sourceMagazineURL").getAsString().equals(q.get("url"))) found.addAll(i.getAsJsonArray("items")); });
                return state(found);
            }
            default: return posted.containsKey(path) ? posted.get(path) : path.matches("/(usage|like|follow|flip|read|unread)") ? found : null;
        }
    }

    /** Puts into out the page of all starting at pageKey, and the key of the next page if any. */
    JsonObject page(JsonObject out, JsonArray all, String pageKey, int size) {
        int from = pageKey == null ? 0 : Integer.parseInt(pageKey);
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(from + size, all.size()); i++) items.add(state(all.get(i)));
        out.add("items", items);
        if (from + size < all.size()) out.addProperty("nextPageKey", String.valueOf(from + size));
        return out;
    }

    /** Calls f on every item of every section, nested items included. */
    void walk(Consumer<JsonObject> f) {
        for (JsonElement s : data.getAsJsonArray("sections")) walk(s.getAsJsonObject().getAsJsonArray("items"), f);
    }

    static void walk(JsonArray items, Consumer<JsonObject> f) {
        if (items != null) for (JsonElement i : items) {
            f.accept(i.getAsJsonObject());
            walk(i.getAsJsonObject().getAsJsonArray("items"), f);
        }
    }

    /** A copy of the item(s) with the liked and read state the app has set. */
    JsonElement state(JsonElement item) {
        JsonArray copy = new JsonArray();
        copy.add(item.deepCopy());
        walk(copy.get(0).isJsonArray() ? copy.get(0).getAsJsonArray() : copy, i -> {
            if (!i.has("id")) return;
            i.addProperty("liked", liked.contains(i.get("id").getAsString()));
            i.addProperty("read", read.contains(i.get("id").getAsString()));
        });
        return copy.get(0);
    }

    /** An 8x8 PNG of one colour taken from the image's name. */
    static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) img.setRGB(x % 8, x / 8, path.hashCode() & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
