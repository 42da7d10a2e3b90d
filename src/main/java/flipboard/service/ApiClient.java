/*
 * Turns each server endpoint into a request and a decoded JSON reply. fetch does the blocking
 * transfer, and call defers it into an Observable that converts the UTF-8 body with
 * JsonSerializer. get, post and succeeded narrow call to query-string GETs, key/value POST bodies
 * and a success flag. Endpoint methods build their paths from q-encoded parameters. markItemsRead
 * and submitUsage subscribe with an empty ObserverAdapter, so their results and errors are
 * dropped.
 */
package flipboard.service;

import android.net.Uri;

import com.google.gson.reflect.TypeToken;

import java.io.*;
import java.lang.reflect.Type;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import flipboard.json.JsonSerializer;
import flipboard.model.*;
import flipboard.toolbox.rx.ObserverAdapter;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** Every call to the app's server, over HTTP at the base URL setting; Observables run on io(). */
public class ApiClient {
    /**
     * Callback pair for callers outside Rx; markItemsUnread invokes one of them on the main
     * thread.
     */
    public abstract static class ResultObserver<T> {
        public abstract void onSuccess(T result);

        public abstract void onFailure(String message);
    }

    /**
     * Gson needs a TypeToken to keep the element type of List<FeedItem>; a plain class literal
     * would lose it.
     */
    private static final Type ITEMS = new TypeToken<List<FeedItem>>() {}.getType();

    /** GET (or POST when body is set) of a path or absolute URL; type[0] receives the content type. */
    public static byte[] fetch(String url, String body, String[] type) throws IOException {
        // SharedPrefs.init must have run first, or getDefault returns null and this line throws.
        String base = SharedPrefs.getDefault().getString("server_base_url", "http://localhost:8080");
        // A url starting with "/" is appended to the stored base; any other string must already be
        // a complete URL.
        HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("/") ? base + url : url).openConnection();
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status outside 200-299 fails, before the content type or body is read: for a
            // 404, 404 / 100 is 4, so it throws with the code.
            if (c.getResponseCode() / 100 != 2) throw new IOException(url + ": HTTP " + c.getResponseCode());
            // Filled only after a successful status; callers pass null when they don't need it.
            if (type != null) type[0] = c.getContentType();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                // Copies the body in 8 KB chunks until read reports end of stream.
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    <T> Observable<T> call(String path, Object body, Type type) {
        // fromCallable delays the request until subscription, and each new subscription repeats
        // it; a non-null body is serialized to JSON and sent as a POST, a null one keeps it a GET.
        return Observable.fromCallable(() -> JsonSerializer.<T>fromJson(new String(
                fetch(path, body == null ? null : JsonSerializer.toJson(body), null), StandardCharsets.UTF_8), type))
                .subscribeOn(Schedulers.io());
    }

    <T> Observable<T> get(String path, Type type) {
        return call(path, null, type);
    }

    Observable<Map<String, Object>> post(String path, Object... keyValues) {
        Map<String, Object> body = new HashMap<>();
        // keyValues must alternate String keys and values: an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException, both at
        // call time.
        for (int i = 0; i < keyValues.length; i += 2) body.put((String) keyValues[i], keyValues[i + 1]);
        return call(path, body, Map.class);
    }

    Observable<Boolean> succeeded(String path, Object... keyValues) {
        // Only a Boolean true under "success" counts; a missing key or any other value gives
        // false.
        return post(path, keyValues).map(r -> Boolean.TRUE.equals(r.get("success")));
    }

    /**
     * Null becomes empty, and reserved characters are percent-encoded, e.g. "a b&c" becomes
     * "a%20b%26c".
     */
    static String q(String s) { return Uri.encode(s == null ? "" : s); }

    static List<String> ids(List<FeedItem> items) {
        List<String> ids = new ArrayList<>();
        for (FeedItem item : items) ids.add(item.getId());
        return ids;
    }

    Observable<Section.Feed> getFeed(String sectionId, String pageKey) {
        // Without pageKey the parameter is left out, which SectionUpdater uses to ask for a first
        // page.
        return get("/feed?section=" + q(sectionId) + (pageKey != null ? "&pageKey=" + q(pageKey) : ""), Section.Feed.class);
    }

    Observable<FeedItem> getRelated(String itemId) {
        return get("/related?id=" + q(itemId), FeedItem.class);
    }

    Observable<Boolean> follow(String sectionId, boolean follow) {
        return succeeded("/follow", "section", sectionId, "follow", follow);
    }

    void markItemsRead(String sectionId, List<FeedItem> items) {
        post("/read", "section", sectionId, "items", ids(items)).subscribe(new ObserverAdapter<>());
    }

    public void markItemsUnread(User user, String sectionId, List<FeedItem> items, ResultObserver<Map<String, Object>> observer) {
        // Observer callbacks run on the main thread; a null error message reaches onFailure as the
        // string "null".
        post("/unread", "section", sectionId, "items", ids(items)).observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer::onSuccess, e -> observer.onFailure(String.valueOf(e.getMessage())));
    }

    /** Tells the server, then the item once it agreed (on the main thread, where its observers run). */
    public Observable<Boolean> like(FeedItem item, boolean liked) {
        // The item is changed only when the server reports success, and only after the switch to
        // the main thread.
        return succeeded("/like", "id", item.getId(), "liked", liked).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(ok -> { if (ok) item.setLiked(liked); });
    }

    public Observable<Boolean> flip(String url, String itemId) {
        return succeeded("/flip", "url", url, "itemId", itemId);
    }

    public Observable<List<FeedItem>> search(String term) {
        return get("/search?q=" + q(term), ITEMS);
    }

    public Observable<List<Ad>> getAds(String sectionId) {
        return get("/ads?section=" + q(sectionId), new TypeToken<List<Ad>>() {}.getType());
    }

    public Observable<CommunityPage> getCommunity(String sectionId, String group, String pageKey) {
        return get("/community?section=" + q(sectionId) + "&group=" + q(group) + (pageKey != null ? "&pageKey=" + q(pageKey) : ""), CommunityPage.class);
    }

    public Observable<List<FeedItem>> getFlipmagPages(String magazineUrl) {
        return get("/flipmag?url=" + q(magazineUrl), ITEMS);
    }

    public void submitUsage(Map<String, Object> event) {
        call("/usage", event, Map.class).subscribe(new ObserverAdapter<>());
    }
}
