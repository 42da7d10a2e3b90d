/*
 * Builds an inner flip view, fetches the magazine's pages from the server and adds one simple page
 * view per item. The inner view sits inside an outer flip view, found by walking up the parents.
 * Its page changes are posted as flip events on the outer view. Flipping past its end moves the
 * outer view forward one page, but only after onRelatedItemsAdded was called. Touch downs stop
 * parents from intercepting, so swipes stay in the magazine. The page load is cached, so later
 * subscribers get the same pages without a second fetch or duplicate pages.
 */
package flipboard.gui.item;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.activities.DetailActivity;
import flipboard.app.flipping.BaseFlipView;
import flipboard.app.flipping.FlipEvents;
import flipboard.app.flipping.FlipPage;
import flipboard.app.flipping.FlipView;
import flipboard.app.flipping.ViewFlipPage;
import flipboard.core.R;
import flipboard.gui.flip.FlipSettings;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.Load;
import flipboard.util.ViewContexts;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import kotlin.Unit;

import java.util.List;

/**
 * A magazine fetched from the server as pages, turned in its own flip view. Flipping past its last
 * page turns the enclosing flip view on to the related-items page, once one was added.
 */
public class FlipmagDetailView extends FrameLayout implements FlipPage {
    private final FlipView flipView;
    private final Observable<List<FeedItem>> pageLoad;
    private boolean hasRelatedItems;

    public FlipmagDetailView(Context context, FeedItem item, String sectionId) {
        super(context);
        flipView = new FlipView(context, FlipSettings.getDefault()) {
            @Override
            protected boolean isOverflipEnabled() {
                // Overflip stays off until onRelatedItemsAdded, so the last magazine page is a
                // dead end until then.
                return hasRelatedItems;
            }

            @Override
            protected void onFlipToEnd() {
                BaseFlipView outer = outerFlipView();
                if (outer != null) {
                    // Without an outer flip view, flipping past the end does nothing.
                    outer.flipTo(outer.getCurrentViewIndex() + 1);
                }
            }
        };
        flipView.setShouldHaveFlipToRefresh(false);
        // the enclosing flip view's listeners (flip count, ads) hear of the magazine's own flips
        flipView.addOnPageSelectedListener((to, byUser) -> {
            BaseFlipView outer = outerFlipView();
            if (outer != null) {
                // Both events are posted on each inner page change. They name the outer view's
                // current page, as if the outer view itself had flipped.
                FlipEvents.post(outer, FlipEvents.Type.FLIP_WILL_COMPLETE, outer.getCurrentView());
                FlipEvents.post(outer, FlipEvents.Type.FLIPS_IDLE, outer.getCurrentView());
            }
            return Unit.INSTANCE;
        });
        addView(flipView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // After observeOn, doOnNext runs on the main thread, where views may be changed.
        pageLoad = FlipboardManager.getInstance().getApiClient().getFlipmagPages(item.getSourceMagazineURL())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(pages -> {
                    for (FeedItem page : pages) {
                        flipView.addPage(new ViewFlipPage(createPageView(page)), null);
                    }
                })
                .cache();
        // This subscription starts the fetch at construction. Because doOnNext sits before cache,
        // the pages are added once, however many subscribe later.
        pageLoad.subscribe(new ObserverAdapter<>());
    }

    /** The flip view this magazine is a page of, or null. */
    private BaseFlipView outerFlipView() {
        // Checks every ancestor, so the nearest BaseFlipView is found even with other layouts in
        // between. The result is null when the view is detached or not nested.
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof BaseFlipView) {
                return (BaseFlipView) p;
            }
        }
        return null;
    }

    private View createPageView(FeedItem page) {
        Context context = getContext();
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        int pad = getResources().getDimensionPixelSize(R.dimen.detail_related_padding);
        view.setPadding(pad, pad, pad, pad);
        // A page without an image gets only its title and description.
        if (page.getAvailableImage() != null) {
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            // The page item is kept as the tag of the view passed to the click handler.
            image.setTag(page);
            // The view's activity must be a DetailActivity for this cast.
            image.setOnClickListener(v -> ((DetailActivity) ViewContexts.activityOf(v)).onDetailImageClicked(v));
            view.addView(image);
            Load.with(context).load(page.getAvailableImage()).into(image);
        }
        TextView title = new TextView(context);
        title.setText(page.getTitle());
        title.setTextSize(24);
        view.addView(title);
        TextView description = new TextView(context);
        description.setText(page.getDescription());
        view.addView(description);
        return view;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // the magazine's own flips take every swipe; the enclosing flip view is reached by overflip
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // This is requested on every down, because a parent resets the flag when a new gesture
            // starts.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public View getView() {
        return this;
    }

    public int getCurrentPage() {
        return flipView.getCurrentViewIndex();
    }

    public int getPageCount() {
        // Counts only the pages added so far, inserted ones included; zero before the load
        // arrives.
        return flipView.getNumberOfPages();
    }

    /** Emits the pages once they are loaded and added. */
    public Observable<List<FeedItem>> getPageLoadObservable() {
        return pageLoad;
    }

    public void onRelatedItemsAdded() {
        hasRelatedItems = true;
    }

    public void insertPage(int index, View page) {
        // Inserts a caller's view at index among the loaded pages of the inner flip view.
        flipView.addPage(new ViewFlipPage(page), index);
    }
}
