/*
 * Gathers one usage event's fields in a map and passes it to the API client's submitUsage. The
 * constructor fills in category, action, time, service and the section and item ids. set() adds
 * further fields and returns the same object for chaining. The static log helpers each build a
 * fixed event and submit it in a single call.
 */
package core.usage;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/** A usage event: built with create(...).set(...), sent to the server by submit(). */
public class UsageEvents {
    /**
     * Keys are stored as strings. Values are never null, and enum values are stored as their
     * String.valueOf text.
     */
    private final Map<String, Object> data = new HashMap<>();

    /**
     * The time is taken in milliseconds at construction. Because set() skips nulls, a null
     * service, section or item leaves that key out entirely.
     */
    private UsageEvents(Object category, Object action, Section section, FeedItem item, String service) {
        set("category", category).set("action", action).set("time", System.currentTimeMillis()).set("service", service);
        if (section != null) set("section_id", section.getRemoteId());
        if (item != null) set("item_id", item.getId());
    }

    public static UsageEvents create(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section, FeedItem item, String service) {
        return new UsageEvents(category, action, section, item, service);
    }

    /** Enum keys and values go by name; null values are left out. */
    public UsageEvents set(Object key, Object value) {
        // A null key becomes the string "null". Setting the same key again overwrites it. For
        // example, logOpenedFromWidget replaces the constructor's item_id with itemId, unless
        // itemId is null, in which case the item's own id stays.
        if (value != null) data.put(String.valueOf(key), value instanceof Enum ? String.valueOf(value) : value);
        return this;
    }

    public void submit() {
        FlipboardManager.getInstance().getApiClient().submitUsage(data);
    }

    /**
     * item must not be null, because its content service is read before anything is set. The
     * boolean and number arguments are boxed, so those fields are always present.
     */
    public static void logItemViewed(FeedItem item, Section section, boolean reachedLastPage, int flipCount, int pageCount,
                                     long timeSpentMs, String navFrom, Object extra, boolean meterHit, int carouselPosition) {
        new UsageEvents("item", "viewed", section, item, item.getContentService()).set("reached_last_page", reachedLastPage)
                .set("flips", flipCount).set("page_count", pageCount).set("time_spent", timeSpentMs).set("nav_from", navFrom)
                .set("extra", extra).set("meter_hit", meterHit).set("carousel_position", carouselPosition).submit();
    }

    /**
     * intent must not be null. No section is passed, so section_id comes only from the sectionId
     * argument.
     */
    public static void logOpenedFromWidget(Intent intent, String sectionId, String itemId, FeedItem item) {
        new UsageEvents("general", "opened_from_widget", null, item, null).set("section_id", sectionId).set("item_id", itemId)
                .set("widget_action", intent.getAction()).submit();
    }

    /**
     * As in logItemViewed, item must not be null because its content service is read first.
     */
    public static void logItemOpened(FeedItem item, Section section, String navFrom, Object extra, Object screenType, int carouselPosition) {
        new UsageEvents("item", "enter", section, item, item.getContentService()).set("nav_from", navFrom).set("extra", extra)
                .set("screen_type", screenType).set("carousel_position", carouselPosition).submit();
    }
}
