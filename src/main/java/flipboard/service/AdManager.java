package flipboard.service;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.util.Logger;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import kotlin.jvm.functions.Function1;

/**
 * Places a section's ads between flipmag pages: the next ad is due on the page after the one where
 * min_pages_before_shown pages (the last ad page included) have been shown since the last ad.
 */
public class AdManager {
    public static final Logger log = Logger.create("ads");

    public interface ViewSizeProvider {
        Point getSize();
    }

    public static class Asset {
        public String url;
    }

    public static class AdHolder {
        public final Ad ad;
        public Asset asset;
        public View view;

        public AdHolder(Ad ad) {
            this.ad = ad;
            Image image = ad.item != null ? ad.item.getAvailableImage() : null;
            if (image != null && image.getUrl() != null) {
                asset = new Asset();
                asset.url = image.getUrl();
            }
        }
    }

    /** A copy of a server ad with the page the spacing rule gave it. */
    static class PlacedAd extends Ad {
        int page;

        PlacedAd(Ad source, int page) {
            this.page = page;
            min_pages_before_shown = source.min_pages_before_shown;
            item = source.item;
            ad_id = source.ad_id;
            ad_type = source.ad_type;
        }

        @Override
        public int getPage() {
            return page;
        }
    }

    /** The first video ad; DetailActivity places it itself once its spacing allows. */
    public Ad pendingVideoAd;
    /**
     * The page count of one activity. A manager that replaces another goes on with it, so no page
     * is counted twice; the managers of one activity, called from several threads, lock on it.
     */
    private static class PageCount {
        int sinceLastAd;
        int lastPage = -1;
    }

    /** Each activity's page count, by its callback. */
    private static final Map<Object, PageCount> pageCounts = new WeakHashMap<>();
    private final PageCount count;
    private final String sectionId;
    private final Function1<AdHolder, Object> onAdReceived;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Ad> queue = new ArrayDeque<>();
    private AdHolder ready; // due, not yet taken by getAdForPage
    private AdHolder placed; // taken, its page not reached yet
    private Disposable request;
    private volatile boolean destroyed;

    private AdManager(String sectionId, Function1<AdHolder, Object> onAdReceived, PageCount count) {
        this.sectionId = sectionId;
        this.onAdReceived = onAdReceived;
        this.count = count;
    }

    public static AdManager create(String sectionId, FeedItem item, ViewSizeProvider sizeProvider, Function1<AdHolder, Object> onAdReceived) {
        synchronized (pageCounts) {
            PageCount count = pageCounts.get(onAdReceived);
            if (count == null) {
                count = new PageCount();
                pageCounts.put(onAdReceived, count);
            }
            return new AdManager(sectionId, onAdReceived, count);
        }
    }

    /** Asks for the ads once; the count given is taken while no page has been counted. */
    public void start(int viewIndex, int pagesSinceLastAd, int unused, Object adContext, Object extra) {
        synchronized (count) {
            if (request != null || destroyed) {
                return;
            }
            if (count.lastPage < 0) {
                count.sinceLastAd = pagesSinceLastAd;
            }
            request = FlipboardManager.getInstance().getApiClient().getAds(sectionId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onAds, e -> log.warning("ads for %s failed: %s", sectionId, e));
        }
    }

    private void onAds(List<Ad> ads) {
        synchronized (count) {
            for (Ad ad : ads) {
                if (pendingVideoAd == null && ad.item != null && ad.item.isVideoAd()) {
                    pendingVideoAd = ad;
                } else {
                    queue.add(ad);
                }
            }
            scheduleIfDue();
        }
    }

    /**
     * Counts each newly shown page; a page holding an ad restarts the count. Reaching the page of
     * the ad handed out lets the next ad follow, whether it was shown there or never inserted.
     */
    public void onPageShown(int page, Ad ad, int unused, Object activity, Object adContext, Object extra, Object extra2) {
        synchronized (count) {
            if (page == count.lastPage) {
                return;
            }
            count.lastPage = page;
            if (ad != null) {
                count.sinceLastAd = 0;
            }
            if (placed != null && page >= placed.ad.getPage()) {
                placed = null;
            }
            count.sinceLastAd++;
            scheduleIfDue();
        }
    }

    private void scheduleIfDue() {
        Ad next = queue.peek();
        if (destroyed || next == null || ready != null || placed != null || count.lastPage < 0
                || count.sinceLastAd < next.min_pages_before_shown) {
            return;
        }
        queue.poll();
        AdHolder holder = new AdHolder(new PlacedAd(next, count.lastPage + 1));
        ready = holder;
        mainHandler.post(() -> {
            if (!destroyed) {
                onAdReceived.invoke(holder);
            }
        });
    }

    public int getPagesSinceLastAd() {
        synchronized (count) {
            return count.sinceLastAd;
        }
    }

    /** Hands out the due ad once, moved after page if the reader has passed its page. */
    public AdHolder getAdForPage(int page, Object adContext, Object extra) {
        synchronized (count) {
            AdHolder holder = ready;
            if (holder != null) {
                PlacedAd ad = (PlacedAd) holder.ad;
                ad.page = Math.max(ad.page, page + 1);
                ready = null;
                placed = holder;
            }
            return holder;
        }
    }

    /** The ad for page could not be shown: it is dropped and the next ad may take its turn. */
    public void markFailed(int page, boolean failed, Object extra) {
        synchronized (count) {
            if (placed != null && placed.ad.getPage() == page) {
                placed = null;
                scheduleIfDue();
            }
        }
    }

    public void destroy() {
        synchronized (count) {
            destroyed = true;
            if (request != null) {
                request.dispose();
            }
            mainHandler.removeCallbacksAndMessages(null);
            queue.clear();
            ready = null;
            placed = null;
        }
    }
}
