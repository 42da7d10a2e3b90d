/*
 * update, refresh and loadMore start a load and discard its result; load builds the pipeline that
 * updateFeeds also subscribes to.
 */
package flipboard.service;

import flipboard.toolbox.rx.ObserverAdapter;
import io.reactivex.rxjava3.core.Observable;

/** Loads sections from the server; observers hear IN_PROGRESS (payload: force) then END_UPDATE. */
public class SectionUpdater {
    public static void update(Section section, boolean force) {
        load(section, false, force).subscribe(new ObserverAdapter<>());
    }

    public static void refresh(Section section) {
        update(section, true);
    }

    /** Appends the next page; nothing at the end of the feed. */
    public static void loadMore(Section section) {
        if (section.hasItems() && !section.isEndOfFeed()) load(section, true, false).subscribe(new ObserverAdapter<>());
    }

    static Observable<Section> load(Section section, boolean more, boolean force) {
        // Sent when load is called, before any subscription.
        section.notifyObservers(Section.UpdateState.IN_PROGRESS, force);
        // more sends the stored next page key, else none for a first page. Errors are logged and
        // then passed on, and END_UPDATE is posted after success, error or disposal.
        return FlipboardManager.getInstance().getApiClient().getFeed(section.getRemoteId(), more ? section.getNextPageKey() : null)
                .map(feed -> {
                    // force becomes replace, so a forced first page clears the items instead of
                    // adding new ones on top.
                    section.apply(feed, more, force);
                    return section;
                })
                .doOnError(e -> flipboard.util.Logger.main.warning("update of %s failed: %s", section.getRemoteId(), e))
                .doFinally(() -> section.notifyObservers(Section.UpdateState.END_UPDATE, null));
    }
}
