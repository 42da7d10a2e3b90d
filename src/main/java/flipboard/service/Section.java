/*
 * Keeps a section's items and the page metadata from the server. SectionUpdater fetches a page and
 * passes it to apply, which merges it into the items under the section's lock and emits on the
 * ItemEventBus; load state reaches observers through notifyObservers. Items live in copy-on-write
 * lists so views can iterate while a background thread adds to them. Ids of removed items stay in
 * removedIds, which apply uses to filter later pages.
 */
package flipboard.service;

import android.os.Handler;
import android.os.Looper;

import java.util.*;
import java.util.concurrent.*;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.toolbox.Observer;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

/** A feed of items loaded page by page from the server (see SectionUpdater). */
public class Section {
    /**
     * IN_PROGRESS and END_UPDATE bracket a load; ITEM_REMOVED carries the removed item as its
     * payload.
     */
    public enum UpdateState { IN_PROGRESS, END_UPDATE, ITEM_REMOVED }

    public static class Meta {
        List<Map<String, Object>> adHints;

        public List<Map<String, Object>> getAdHints() { return adHints; }
    }

    public static class SidebarGroup {
        public static class RenderHints {
            public String type;
        }

        public List<RenderHints> renderHints = new ArrayList<>();
        public List<FeedSectionLink> items = new ArrayList<>();
    }

    /** A page of the feed as the server sends it; the first page also sets the section's fields. */
    static class Feed {
        String title, service, nextPageKey;
        boolean isPrivate, listLayout, canShowLess;
        Integer itemCount;
        Image tileImage;
        Meta meta;
        List<SidebarGroup> sidebarGroups = new ArrayList<>();
        List<FeedItem> items = new ArrayList<>();
    }

    public static class ItemEvent {
        private final boolean loadMore;

        ItemEvent(boolean loadMore) { this.loadMore = loadMore; }

        public boolean isLoadMore() { return loadMore; }
    }

    public static class ItemEventBus {
        /**
         * Serialized because apply emits from the thread that delivered the page; PublishSubject
         * keeps nothing, so subscribers see only later events.
         */
        final Subject<ItemEvent> subject = PublishSubject.<ItemEvent>create().toSerialized();

        public Observable<ItemEvent> events() { return subject; }
    }

    private final String remoteId;
    private final String service;
    /**
     * Replaced by the first page of a refresh; until then it holds only the constructor's title,
     * tile image and privacy flag.
     */
    private Feed feed = new Feed();
    private boolean endOfFeed;
    private long lastOpenedAt;
    private final List<FeedItem> items = new CopyOnWriteArrayList<>();
    private final Set<String> removedIds = ConcurrentHashMap.newKeySet();
    private final List<Observer<Section, UpdateState, Object>> observers = new CopyOnWriteArrayList<>();
    private final ItemEventBus itemEventBus = new ItemEventBus();

    public Section(String remoteId, String title, String service, Image tileImage, String feedType, boolean isPrivate) {
        this.remoteId = remoteId;
        this.service = service;
        feed.title = title;
        feed.tileImage = tileImage;
        feed.isPrivate = isPrivate;
    }

    public Section(FeedSectionLink link) {
        this(link.remoteid, link.title, null, null, null, false);
    }

    public String getSectionId() { return remoteId; }
    public String getRemoteId() { return remoteId; }
    public String getTitle() { return feed.title; }
    /**
     * The service from the loaded feed wins over the one given at construction.
     */
    public String getService() { return feed.service != null ? feed.service : service; }
    public List<FeedItem> getItems() { return items; }
    public boolean hasItems() { return !items.isEmpty(); }
    public boolean isEndOfFeed() { return endOfFeed; }
    String getNextPageKey() { return feed.nextPageKey; }
    public Meta getMeta() { return feed.meta; }
    public boolean canShowLess() { return feed.canShowLess; }
    public boolean isPrivate() { return feed.isPrivate; }
    public boolean prefersListLayout() { return feed.listLayout; }
    public ItemEventBus getItemEventBus() { return itemEventBus; }
    public List<SidebarGroup> getSidebarGroups() { return feed.sidebarGroups; }
    public Image getTileImage() { return feed.tileImage; }
    public Integer getItemCount() { return feed.itemCount; }
    public void onItemOpened() { lastOpenedAt = System.currentTimeMillis(); }

    /** Items the user removed from this section stay out of it. */
    public boolean isFiltered(FeedItem item) {
        // Items without an id are never filtered.
        return item != null && item.getId() != null && removedIds.contains(item.getId());
    }

    public FeedItem getItem(String id) { return find(items, id); }

    /** Searches nested items too (album images, flipmag pages). */
    public FeedItem findItem(String id) { return find(items, id); }

    private static FeedItem find(List<FeedItem> list, String id) {
        if (id == null || list == null) return null;
        for (FeedItem item : list) {
            // Depth first: an item matches before its nested items are searched, and the first
            // match in list order is returned.
            FeedItem found = id.equals(item.getId()) ? item : find(item.getItems(), id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Appends the items as given, without the removed-id filter, the duplicate check or an item
     * event.
     */
    public void addItems(List<FeedItem> newItems) { items.addAll(newItems); }

    public void removeItem(FeedItem item) {
        // Recording the id first keeps the item out of pages applied later, even if the server
        // sends it again.
        if (item.getId() != null) removedIds.add(item.getId());
        items.remove(item);
        notifyObservers(UpdateState.ITEM_REMOVED, item);
    }

    public void addObserver(Observer<Section, UpdateState, Object> o) { observers.add(o); }
    public void removeObserver(Observer<Section, UpdateState, Object> o) { observers.remove(o); }

    /** Observers are told on the main thread. */
    void notifyObservers(UpdateState state, Object payload) {
        // Posted to the main looper, so observers run after the current main-thread work; the
        // copy-on-write list lets an observer remove itself during the loop.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Observer<Section, UpdateState, Object> o : observers) o.onEvent(this, state, payload);
        });
    }

    /** Takes a fetched page: a later one is appended; the first replaces the items on a refresh, else adds the new ones on top. */
    synchronized void apply(Feed page, boolean loadMore, boolean replace) {
        // A refresh of a non-empty section without replace puts new items on top and leaves the
        // metadata, next page key and end flag as they were. For example, items [b, c] and page
        // [a, b] give [a, b, c]. An item with a null id is always added, since getItem(null) finds
        // nothing.
        if (!loadMore && !replace && !items.isEmpty()) {
            List<FeedItem> fresh = new ArrayList<>();
            for (FeedItem item : page.items) if (!isFiltered(item) && getItem(item.getId()) == null) fresh.add(item);
            items.addAll(0, fresh);
            itemEventBus.subject.onNext(new ItemEvent(false));
            return;
        }
        if (!loadMore) {
            items.clear();
            // A page without a title or tile image keeps the section's previous ones.
            if (page.title == null) page.title = feed.title;
            if (page.tileImage == null) page.tileImage = feed.tileImage;
            feed = page;
        }
        feed.nextPageKey = page.nextPageKey;
        // Appended pages are checked only against removed ids, not for duplicates.
        for (FeedItem item : page.items) if (!isFiltered(item)) items.add(item);
        // A missing next page key marks the end, which stops SectionUpdater.loadMore.
        endOfFeed = page.nextPageKey == null;
        itemEventBus.subject.onNext(new ItemEvent(loadMore));
    }
}
