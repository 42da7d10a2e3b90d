/*
 * Shows one feed item full screen, choosing among a flip-magazine page, an image, a video, a web
 * page, a paywall road block, or a loading view that waits for the section to deliver the item.
 * onCreate resolves the item from the section, the intent extras or the saved state, and builds
 * the page. Flip-magazine content goes inside a FlipView, which can also receive a related-items
 * page and ad pages, while every other page is set as the content view directly. FlipEvents
 * subscriptions count flips, report shown pages to the AdManager on the io scheduler, and call
 * insertAdPage on the main thread once flips go idle. Time on screen builds up between onResume
 * and onPause, and onDestroy reports it together with the flip count and whether the last page was
 * reached.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import flipboard.app.flipping.FlipEvents;
import flipboard.app.flipping.FlipPage;
import flipboard.app.flipping.FlipView;
import flipboard.app.flipping.ViewFlipPage;
import flipboard.core.R;
import flipboard.gui.FLWebView;
import flipboard.gui.MessageHelper;
import flipboard.gui.RoadBlock;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.flip.FlipSettings;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.item.ImageDetailView;
import flipboard.gui.item.RelatedItemsView;
import flipboard.gui.item.VideoDetailView;
import flipboard.gui.item.WebDetailView;
import flipboard.gui.section.SectionEventBus;
import flipboard.gui.section.SectionItemPicker;
import flipboard.gui.section.SectionLoadingView;
import flipboard.gui.section.SectionTimeEvent;
import flipboard.gui.section.item.AdItemView;
import flipboard.gui.section.item.VideoAdItemView;
import flipboard.json.JsonSerializer;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ItemFromServer;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.rx.RxLifecycle;
import flipboard.toolbox.rx.ValueHolder;
import flipboard.tracking.ScreenTracker;
import core.usage.UsageEvents;
import flipboard.util.Downloader;
import flipboard.util.ErrorReporter;
import flipboard.util.ItemActionHelper;
import flipboard.util.ItemOpener;
import flipboard.util.ItemShareHandler;
import flipboard.util.Logger;
import flipboard.util.MeteredView;
import flipboard.util.MeteringHelper;
import flipboard.util.PerfTracker;
import flipboard.util.ThreadUtil;
import flipboard.util.UrlOpener;
import flipboard.util.WebViewHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.schedulers.Schedulers;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gestures handled here: pinch-to-close on tablets, pull-to-close and overscroll-to-close for
 * content opened from a briefing, and the pages_since_last_ad count returned to the caller in
 * finish.
 */
public class DetailActivity extends BaseItemActivity {
    private static final Logger log = Logger.create("detail-tab");
    /**
     * Becomes true once loadRelatedItems appends its page after the flip-magazine; from then on
     * insertAdPage only places asset ads whose page number is below the magazine's page count.
     */
    boolean hasRelatedItems;
    /**
     * Read from extra_launched_by_sstream; together with a non-null originSection it makes
     * bindActionBar add a section button to the social bar or the toolbar.
     */
    private boolean launchedBySstream;
    public String navFrom;
    /**
     * Resolved in onCreate from extra_origin_section_id among the user's sections, created and
     * added to the user when it is missing, and otherwise falls back to the current section.
     */
    private Section originSection;
    private String flipboardButtonTitle;
    /**
     * The y of the last ACTION_DOWN; handleFlipmagSwipe measures each later event of the gesture
     * against it.
     */
    private float touchDownY;
    /**
     * Set in onCreate to 14dp for the pull-down on the first page and 120dp for the pull-up on the
     * last page, so closing from the end needs a much longer drag.
     */
    private float pullDownThreshold;
    private float pullUpThreshold;
    /**
     * Set only when the intent carries detail_image_url; bindActionBar then adds an image action
     * to the toolbar when there is no sectionItem.
     */
    String detailImageUrl;
    /**
     * Set by createDetailView when the flip-magazine page is chosen; onCreate then wraps the page
     * in a FlipView (isSingleView is its inverse), and updateOrientation applies the flip-magazine
     * orientation rule.
     */
    private boolean isFlipmag;
    /**
     * When true, finish replaces the exit animation with a fade-out; the tablet pinch-close path
     * sets it so an overlay fades as well.
     */
    private boolean isImageDetail;
    /**
     * Created lazily by refreshAds under adLock, replaced when a refresh is forced, and destroyed
     * in onDestroy.
     */
    AdManager adLoader;
    /**
     * Starts from the caller's extra, is updated after every onPageShown, and goes back in the
     * result intent from finish so ad spacing continues across screens.
     */
    int pagesSinceLastAd;
    /**
     * The most recently created web page; it drives back navigation, swipe enabling in
     * dispatchTouchEvent and the briefing overscroll listener, and it is loaded with about:blank
     * in onDestroy.
     */
    private WebDetailView webItemView;
    /**
     * Only created for flip-magazine content; stays null for single-view pages, so each use of it
     * checks for null or runs on a path that only exists with a FlipView.
     */
    FlipView flipView;
    /**
     * The page chosen in onCreate; onBackPressed reads it to reach the web view's history in
     * single-view mode.
     */
    private FlipPage detailView;
    /**
     * Distance between the two fingers when the second one landed; 0 means no pinch is in
     * progress, which turns off scaling and closing.
     */
    private double lastPinchDistance;
    /**
     * True when the page is the content view itself instead of a FlipView page; tablet pinch
     * handling is skipped then.
     */
    private boolean isSingleView;
    FeedItem currentItem;
    /**
     * Highest pointer count seen since the last ACTION_DOWN; closing by pinch requires it to be
     * exactly 2, so a three-finger gesture never closes the screen.
     */
    private int maxPointerCount;
    /**
     * elapsedRealtime at the last resume or report; onPause adds the difference to
     * timeSpentMillis.
     */
    private long resumedAtMillis;
    private long timeSpentMillis;
    /**
     * True when metering is enabled and the item's content service equals the section's service;
     * with showRoadBlock it makes onPause finish the screen while a RoadBlock is the current
     * FlipView page.
     */
    private boolean meteringApplies;
    /**
     * Like meteringApplies, but on phones a metered content service is enough even when it differs
     * from the section's service; with access NONE it makes onCreate show the road block.
     */
    private boolean showRoadBlock;
    /**
     * True while the section is expected to deliver the item later, from the section_fetch_new
     * extra or while createSectionView's observer keeps retrying; onCreate does not give up on a
     * null page while it is set.
     */
    boolean fetchNewSection;
    SectionLoadingView sectionView;
    /**
     * Both go into the item_viewed event and are reset by reportItemViewed; flipCount starts at 1
     * for the first page shown.
     */
    boolean reachedLastPage = false;
    int flipCount = 1;
    /**
     * From the opened_from_briefing extra; enables the swipe and overscroll closing gestures.
     */
    private boolean openedFromBriefing = false;
    /**
     * Guards creation and replacement of adLoader, because refreshAds runs on the io scheduler and
     * can be triggered from onCreate, onResume and the flip event stream at once.
     */
    private final Object adLock = new Object();
    /**
     * Gives the AdManager the FlipView's size, or (0, 0) while no FlipView exists yet.
     */
    private final AdManager.ViewSizeProvider viewSizeProvider = new AdManager.ViewSizeProvider() {
        @Override
        public Point getSize() {
            Point pointView = new Point();
            if (DetailActivity.this.flipView != null) {
                pointView.set(DetailActivity.this.flipView.getWidth(), DetailActivity.this.flipView.getHeight());
            }
            return pointView;
        }
    };
    /**
     * Ads keyed by their page inside the flip-magazine; SparseArray keeps keys sorted, so the last
     * key is the highest page holding an ad.
     */
    SparseArray<Ad> adsByPage = new SparseArray<>();
    /**
     * Position in a round-up carousel from the intent, -1 when absent; passed with the opened and
     * viewed usage events.
     */
    private int carouselPosition = -1;
    /**
     * The AdManager may call this from a background thread, so it only posts insertAdPage to the
     * main thread, where insertAdPage asserts it runs.
     */
    private Function1<AdManager.AdHolder, Object> adReceivedCallback = new Function1<AdManager.AdHolder, Object>() {
        @Override
        public Object invoke(AdManager.AdHolder adItem) {
            AdManager.log.info("AD_RECEIVED callback with offset %s", adItem.ad.min_pages_before_shown);
            FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    DetailActivity.this.insertAdPage();
                }
            });
            return null;
        }
    };

    /**
     * Calls finish first so the following overridePendingTransition sets this screen's exit
     * animation; true slides it out to the bottom, false out to the top.
     */
    private void finishWithTransition(boolean slideOutToBottom) {
        finish();
        if (slideOutToBottom) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
        } else {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_top);
        }
    }

    /**
     * Returns null when there is no FlipView or the current index is not below the page count,
     * e.g. index 0 on an empty FlipView.
     */
    private View getCurrentPageView() {
        if (this.flipView == null || this.flipView.getCurrentViewIndex() >= this.flipView.getNumberOfPages()) {
            return null;
        }
        return this.flipView.getViewAt(this.flipView.getCurrentViewIndex());
    }

    /**
     * Binds the action bar and enables the reader-mode menu item only after the web page has
     * loaded, and inflates the web menu with this section on request.
     */
    private WebViewHelper.Callback createWebItemListener(final DetailActivity activity) {
        return new WebViewHelper.Callback() {
            @Override
            public void onPageLoaded() {
                DetailActivity.bindActionBar(activity.webItemView, activity.currentItem, activity);
                DetailActivity.refreshToolbarMenu(activity.webItemView);
            }

            @Override
            public void onMenuRequested() {
                ((FLToolbar) activity.findViewById(R.id.toolbar)).inflateWebDetailMenu(activity.webItemView, DetailActivity.this.section, "detail");
            }
        };
    }

    /**
     * Only a flip-magazine opened from a briefing closes this way. If 14dp converts to 42px, a
     * touch-down at y 300 on page 0 followed by a move to y 350 (50 > 42) closes with a slide to
     * the bottom; on the last page the finger must move up more than the 120dp threshold instead.
     */
    private void handleFlipmagSwipe(MotionEvent event) {
        if (!this.openedFromBriefing || !this.isFlipmag) {
            return;
        }
        FlipPage page = this.detailView;
        if (!(page instanceof FlipmagDetailView)) {
            return;
        }
        FlipmagDetailView flipmagDetailView = (FlipmagDetailView) page;
        // Every later event is measured against the y recorded at ACTION_DOWN, so closing
        // happens on the first move that passes a threshold.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchDownY = event.getY();
        } else if (flipmagDetailView.getCurrentPage() == 0 && event.getY() - this.touchDownY > this.pullDownThreshold) {
            finishWithTransition(true);
        } else if (flipmagDetailView.getCurrentPage() == flipmagDetailView.getPageCount() - 1 && this.touchDownY - event.getY() > this.pullUpThreshold) {
            finishWithTransition(false);
        }
    }

    /**
     * The keys are checked in a fixed order, image URL, then HTML, then URL, and the first present
     * key wins. The image page disables the swipe gesture so panning the image is not taken as a
     * swipe, and a single tap finishes the screen. use_wide_viewport defaults to true when the
     * extra is absent.
     */
    private FlipPage createViewFromBundle(Bundle bundle) {
        View content = null;
        if (bundle.containsKey("detail_image_url")) {
            swipeGestureEnabled = false;
            this.detailImageUrl = bundle.getString("detail_image_url");
            ImageDetailView imageDetailView = new ImageDetailView(this, this.detailImageUrl, null);
            imageDetailView.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    DetailActivity.this.finish();
                }
            });
            this.isImageDetail = true;
            content = imageDetailView;
        } else if (bundle.containsKey("flipmag_show_html")) {
            this.webItemView = new WebDetailView(this, createWebItemListener(this));
            content = this.webItemView;
            this.webItemView.loadHtml(bundle.getString("flipmag_show_html"));
        } else if (bundle.containsKey("detail_open_url")) {
            this.webItemView = new WebDetailView(this, createWebItemListener(this));
            content = this.webItemView;
            this.webItemView.loadUrl(bundle.getString("detail_open_url"), bundle.getBoolean("use_wide_viewport", true));
        }
        return new ViewFlipPage(content);
    }

    /**
     * Uses the social bar when the item has an id and the view contains one, otherwise the
     * toolbar. An album found in the section under the same id replaces the passed item. Sharing
     * is turned off when the screen came from a briefing or a section description page is open.
     */
    public static void bindActionBar(View view, FeedItem currentItem, DetailActivity activity) {
        if (currentItem != null && currentItem.getId() != null && view.findViewById(R.id.social_bar) != null) {
            SocialBarTablet socialBarTablet = view.findViewById(R.id.social_bar);
            socialBarTablet.setVisibility(View.VISIBLE);
            FeedItem tmpItem = activity.section.findItem(currentItem.getId());
            if (tmpItem != null && tmpItem.isAlbum()) {
                currentItem = tmpItem;
            }
            boolean openedFromBriefing = activity.getIntent().getBooleanExtra("opened_from_briefing", false);
            socialBarTablet.setItem(currentItem, activity.section, !(openedFromBriefing || activity.isSectionDescriptionPageOpen));
            if (activity.launchedBySstream && activity.originSection != null) {
                socialBarTablet.setOriginSection(activity.originSection, activity.navFrom, activity.flipboardButtonTitle);
            }
        } else if (view.findViewById(R.id.toolbar) != null) {
            FLToolbar toolbar = view.findViewById(R.id.toolbar);
            Menu menu = toolbar.getMenu();
            // With a section item the full section menu is used; otherwise, for a bundle image,
            // only one extra action is added, and its click wraps the image URL in a synthetic
            // item so the shared item actions can run on it.
            if (activity.sectionItem != null) {
                setupToolbarActions(toolbar, activity);
            } else if (activity.detailImageUrl != null) {
                menu.add(0, FLToolbar.extraItemId, 0, R.string.image_menu_action);
                toolbar.addMenuListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() != FLToolbar.extraItemId) {
                            return false;
                        }
                        FeedItem syntheticItem = new FeedItem("synthetic-client-unknown-item-type");
                        syntheticItem.setImage(new Image(null, null, null, activity.detailImageUrl, null, null, 0, 0, null, null, null, true));
                        syntheticItem.setSourceURL(activity.detailImageUrl);
                        ItemActionHelper.handleAction(activity, syntheticItem, activity.section);
                        return true;
                    }
                });
            }
            // The navigation's from-label is passed only while a section description page is open.
            String fromStr = activity.isSectionDescriptionPageOpen ? activity.navFrom : null;
            toolbar.configureNavigation(true, !activity.isOverlay, fromStr);
            if (activity.launchedBySstream && activity.originSection != null) {
                toolbar.addSectionButton(activity.originSection, activity.navFrom, activity.flipboardButtonTitle);
            }
        }
    }

    /**
     * Shows a loading view and waits for the section to contain itemId. The observer is registered
     * before the update starts so END_UPDATE cannot be missed; on each END_UPDATE it removes
     * itself, looks up the item, and either shows it on the main thread or decides whether to
     * retry. Because the same observer instance is re-added, updateCount keeps counting across
     * retries.
     */
    private FlipPage createSectionView() {
        Observer<Section, Section.UpdateState, Object> listener = new Observer<Section, Section.UpdateState, Object>() {
            int updateCount;

            @Override
            public void onEvent(Section section, Section.UpdateState state, Object payload) {
                switch (state) {
                    case END_UPDATE:
                        this.updateCount++;
                        DetailActivity.this.section.removeObserver(this);
                        DetailActivity.this.fetchNewSection = false;
                        // A found album is opened by the album screen instead and this screen
                        // finishes; otherwise the detail page replaces the loading view. Both
                        // runnables check isFinishing again, since the activity can close before
                        // the post runs.
                        if (DetailActivity.this.section.hasItems()) {
                            DetailActivity.this.sectionItem = DetailActivity.this.section.getItem(DetailActivity.this.itemId);
                            DetailActivity.this.sectionItem = ItemUtil.resolveItem(DetailActivity.this.sectionItem);
                            if (DetailActivity.this.sectionItem != null) {
                                DetailActivity.this.currentItem = DetailActivity.this.sectionItem;
                                if (!DetailActivity.this.isFinishing()) {
                                    DetailActivity.this.flipboardManager.postOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!DetailActivity.this.isFinishing()) {
                                                if (DetailActivity.this.sectionItem.isAlbum()) {
                                                    ItemOpener.openAlbum(DetailActivity.this.sectionItem, DetailActivity.this, DetailActivity.this.navFrom);
                                                    DetailActivity.this.finish();
                                                    return;
                                                }
                                                FlipPage page = DetailActivity.this.createDetailView(DetailActivity.this.sectionItem);
                                                DetailActivity.this.updateOrientation();
                                                DetailActivity.this.showDetailView(page);
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            Logger.main.warning("Section has no items in detailview");
                        }
                        if (DetailActivity.this.sectionItem == null) {
                            // Gives up when the section is empty, after 40 END_UPDATE events
                            // without the item, or at the end of the feed; e.g. the 40th update
                            // with items but no match shows the empty state instead of refreshing
                            // again.
                            if (!DetailActivity.this.section.hasItems() || this.updateCount >= 40 || DetailActivity.this.section.isEndOfFeed()) {
                                Logger.main.warning("DetailView is null after section load, showing no-content view instead");
                                if (!DetailActivity.this.isFinishing()) {
                                    DetailActivity.this.flipboardManager.postOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (DetailActivity.this.sectionView != null) {
                                                DetailActivity.this.sectionView.showEmpty();
                                            }
                                        }
                                    });
                                }
                                return;
                            }
                            // the item may arrive with a later update, so listen again and refetch shortly
                            DetailActivity.this.fetchNewSection = true;
                            DetailActivity.this.section.addObserver(this);
                            DetailActivity.this.flipboardManager.postDelayedOnMainThread(50L, new Runnable() {
                                @Override
                                public void run() {
                                    SectionUpdater.refresh(DetailActivity.this.section);
                                }
                            });
                        }
                        return;
                    case IN_PROGRESS:
                        DetailActivity.this.flipboardManager.postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a payload equal to Boolean.TRUE, a forced refresh, switches
                                // the view back to loading; null or any other payload leaves it as
                                // it is.
                                boolean forceRefresh = Boolean.TRUE.equals(payload);
                                if (DetailActivity.this.sectionView != null && forceRefresh) {
                                    DetailActivity.this.sectionView.showLoading();
                                }
                            }
                        });
                        return;
                    default:
                        return;
                }
            }
        };
        this.section.addObserver(listener);
        SectionUpdater.update(this.section, false);
        this.sectionView = new SectionLoadingView(this, this.section, null, this.navFrom, false);
        this.sectionView.showLoading();
        return new ViewFlipPage(this.sectionView);
    }

    /**
     * Inflates the section menu only when there is a section item and tints the icons in every
     * case; the result is always true.
     */
    private static boolean setupToolbarActions(FLToolbar toolbar, DetailActivity activity) {
        if (activity.sectionItem != null) {
            ItemFromServer primaryItem = activity.sectionItem.getPrimaryItem();
            boolean openedFromBriefing = activity.getIntent().getBooleanExtra("opened_from_briefing", false);
            boolean hideShare = openedFromBriefing || activity.isSectionDescriptionPageOpen;
            // The primary item decides whether reply is offered; share is hidden for briefing
            // launches and while a section description page is open.
            toolbar.inflateSectionMenu(activity.section, activity.sectionItem, true, primaryItem.getCanReply(), activity.sectionItem, "detail", !hideShare);
        }
        toolbar.tintMenuIcons();
        return true;
    }

    /**
     * Does nothing for a null item. The page count is read only from a flip-magazine page and is 0
     * otherwise. A time outside 0 to 12 hours (43,200,000 ms) is reported as an error and logged
     * as 0, e.g. 50,000,000 ms becomes 0. Afterwards the counters reset and the timer restarts, so
     * a later report only covers new time.
     */
    private void reportItemViewed(FeedItem item, View currentPageView) {
        if (item != null) {
            int pageCount = 0;
            if (currentPageView instanceof FlipmagDetailView) {
                FlipmagDetailView flipmagView = (FlipmagDetailView) currentPageView;
                pageCount = flipmagView.getPageCount();
            }
            long totalTimeSpent = this.timeSpentMillis;
            if (totalTimeSpent > 43200000 || totalTimeSpent < 0) {
                ErrorReporter.report(new IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"), "time_spent=" + totalTimeSpent);
                totalTimeSpent = 0;
            }
            boolean wasMeterHit = getMeteringState() != null ? getMeteringState().wasMeterHit() : false;
            UsageEvents.logItemViewed(item, this.section, this.reachedLastPage, this.flipCount, pageCount, totalTimeSpent, this.navFrom, null, wasMeterHit, this.carouselPosition);
            this.reachedLastPage = false;
            this.flipCount = 1;
            this.timeSpentMillis = 0L;
            this.resumedAtMillis = SystemClock.elapsedRealtime();
        }
    }

    private static void refreshToolbarMenu(View view) {
        if (view.findViewById(R.id.toolbar) != null) {
            ((FLToolbar) view.findViewById(R.id.toolbar)).enableReaderModeItem();
        }
    }

    private void loadRelatedItems() {
        // Casts the current FlipView child to a flip-magazine page, so this is only called right
        // after such a page was added as the first FlipView page.
        FlipmagDetailView flipmagDetailView = (FlipmagDetailView) this.flipView.getCurrentView().getChild();
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        // The related items are requested with the magazine's page-load stream and handled on the
        // main thread; the subscription is bound to the activity lifecycle.
        flipboardManager.getRelatedItemsLoader().load(this.currentItem, flipmagDetailView.getPageLoadObservable()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<FeedItem>() {
            @Override
            public void accept(FeedItem magazine) {
                List<FeedItem> candidates = magazine.getItems();
                List<FeedItem> items = new ArrayList<>();
                // Picks up to 5 items: one chosen image item if any, then posts with a non-empty
                // title that the section does not filter, skipping the image item so it is not
                // added twice.
                FeedItem topImageItem = SectionItemPicker.pickItemWithImage(candidates, 20);
                int maxNbrOfItems = 5;
                if (topImageItem != null) {
                    items.add(topImageItem);
                    maxNbrOfItems = 5 - 1;
                }
                for (FeedItem item : candidates) {
                    if (maxNbrOfItems <= 0) {
                        break;
                    }
                    if (item != topImageItem && item.isPost() && !TextUtils.isEmpty(item.getTitle())
                            && !DetailActivity.this.section.isFiltered(item)) {
                        items.add(item);
                        maxNbrOfItems--;
                    }
                }
                // A page is appended only for at least 3 items, e.g. an image item plus two posts
                // gives 3 and is shown, while two posts alone add nothing.
                if (items.size() >= 3) {
                    RelatedItemsView relatedItemView = RelatedItemsView.create(DetailActivity.this, magazine.getTitle(), items, DetailActivity.this.section, DetailActivity.this.currentItem, DetailActivity.this.navFrom);
                    DetailActivity.this.flipView.appendPage(relatedItemView, null);
                    View endView = DetailActivity.this.flipView.getCurrentView().getChild();
                    if (endView instanceof FlipmagDetailView) {
                        ((FlipmagDetailView) endView).onRelatedItemsAdded();
                    }
                    DetailActivity.this.hasRelatedItems = true;
                }
            }
        }).compose(RxLifecycle.bind(this)).subscribe(new ObserverAdapter<>());
    }

    /**
     * Acts only on items that can be read and are not read yet, so reopening a read item writes
     * nothing.
     */
    private void markItemRead(View v, FeedItem item, Section section) {
        if (item != null && item.getCanRead() && !item.isRead()) {
            FlipboardManager.getInstance().setItemRead(section, item);
            FlipboardManager.getInstance().setItemRead(section, null);
        }
    }

    /**
     * Flip-magazines are locked to portrait on one device and otherwise follow the superclass
     * rule; every other page follows the user's orientation setting.
     */
    @Override
    protected void updateOrientation() {
        // On that one manufacturer and model, flipmags are locked to portrait. Non-flipmag
        // pages follow the user's preference.
        if (this.isFlipmag) {
            if (Build.MANUFACTURER.toLowerCase().contains("amazon") && Build.MODEL.toLowerCase().equals("kftt")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            } else {
                super.updateOrientation();
                return;
            }
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    protected String getCurrentUrl() {
        if (this.currentItem != null && this.currentItem.getArticle() != null && this.currentItem.getArticle().url != null) {
            return this.currentItem.getArticle().url;
        }
        return super.getCurrentUrl();
    }

    /**
     * Checks in order: flip-magazine when the item has a source magazine URL and metered access is
     * not NONE, then image, then video, then a web page for AMP and all other items. A magazine
     * item with access NONE falls through to the later checks. Returns null only for a null item.
     */
    FlipPage createDetailView(FeedItem item) {
        FlipPage page;
        String sectionId = null;
        if (item == null) {
            return null;
        }
        MeteringHelper.AccessResult accessResult = MeteringHelper.checkAccess(this, item);
        if (item.getSourceMagazineURL() != null && accessResult != MeteringHelper.AccessResult.NONE) {
            Section itemSection = this.section;
            if (itemSection != null) {
                sectionId = itemSection.getRemoteId();
            }
            page = new FlipmagDetailView(this, item, sectionId);
            this.isFlipmag = true;
        } else if (item.isImage()) {
            swipeGestureEnabled = false;
            ImageDetailView imageDetailView = new ImageDetailView(this, this.section, item);
            imageDetailView.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    DetailActivity.this.finish();
                }
            });
            page = new ViewFlipPage(imageDetailView);
            this.isImageDetail = true;
        } else if (item.isVideo()) {
            VideoDetailView videoDetailView = (VideoDetailView) View.inflate(this, R.layout.video_detail_view, null);
            videoDetailView.setItem(item);
            page = new ViewFlipPage(videoDetailView);
        } else if (item.isAMP()) {
            this.webItemView = new WebDetailView(this, item, createWebItemListener(this));
            page = new ViewFlipPage(this.webItemView);
        } else {
            this.webItemView = new WebDetailView(this, item, createWebItemListener(this));
            page = new ViewFlipPage(this.webItemView);
        }
        // Counts consecutive scroll callbacks at the edge; the fifth closes the screen, sliding it
        // to the bottom when that scroll had no vertical delta. Any scroll away from the edge
        // resets the count, so four edge hits then a normal scroll start over.
        if (this.openedFromBriefing && this.webItemView != null) {
            // repeated overscroll at the edge of the page closes the detail view
            this.webItemView.getWebView().scrollListener = new FLWebView.ScrollListener() {
                private int edgeHits = 0;

                @Override
                public void onScroll(int deltaX, int deltaY, boolean isAtTop, boolean reachedEdge) {
                    if (reachedEdge) {
                        this.edgeHits++;
                        if (this.edgeHits >= 5) {
                            DetailActivity.this.finishWithTransition(deltaY == 0);
                        }
                        return;
                    }
                    this.edgeHits = 0;
                }
            };
        }
        return page;
    }

    /**
     * When subscribing, a configured subscribe web link is tried first through the URL handler;
     * only if that does not handle it does the service login screen open, with the view type as
     * both nav source and login source, and this screen finishes.
     */
    void openServiceLogin(MeteredView pageBox, String service, boolean subscribe) {
        String viewType = pageBox.getViewType().toString();
        boolean foundWebLinkSet = false;
        if (subscribe) {
            ConfigService configService = FlipboardManager.getInstance().getConfigService(service);
            if (configService != null && !TextUtils.isEmpty(configService.subscribeWebLink)) {
                foundWebLinkSet = FlipboardUrlHandler.handleUrl(this, Uri.parse(configService.subscribeWebLink), viewType, null);
            }
        }
        if (!foundWebLinkSet) {
            Intent intent = new Intent(this, ServiceLoginActivity.class);
            intent.putExtra("service", service);
            intent.putExtra("extra_nav_from", viewType);
            if (subscribe) {
                intent.putExtra("subscribe", true);
                // The exit path records whether the user left the metered view to subscribe or to
                // sign in.
                pageBox.setExitPath(MeteringHelper.ExitPath.subscribe);
            } else {
                pageBox.setExitPath(MeteringHelper.ExitPath.signIn);
            }
            intent.putExtra("extra_usage_login_opened_from", viewType);
            startActivity(intent);
            finish();
        }
    }

    /**
     * On tablets with a FlipView page this adds pinch-to-close; otherwise, for a web page, the
     * swipe gesture is allowed only when the web view is missing, scrolled fully left, or touched
     * with more than one finger, so horizontal page scrolling is not taken as a swipe.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (FlipboardManager.getInstance().isTablet() && !this.isSingleView) {
            // ACTION_DOWN starts a new gesture, so the highest pointer count seen is reset.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                this.maxPointerCount = ev.getPointerCount();
            } else {
                this.maxPointerCount = Math.max(ev.getPointerCount(), this.maxPointerCount);
            }
            int action = ev.getAction();
            if (ev.getPointerCount() == 2) {
                float dX = Math.abs(ev.getX(0) - ev.getX(1));
                float dY = Math.abs(ev.getY(0) - ev.getY(1));
                double distance = Math.sqrt(Math.pow(dX, 2.0d) + Math.pow(dY, 2.0d));
                // With no content view or no child there is nothing to scale, and the event is
                // consumed as not handled.
                ViewGroup viewGroup = (ViewGroup) getContentView();
                if (viewGroup == null || viewGroup.getChildCount() == 0) {
                    return false;
                }
                View scrollableView = viewGroup.getChildAt(0);
                // pinching in shrinks the page; a two-finger pinch that ends no wider than it began closes it
                if (this.lastPinchDistance > 0.0d) {
                    // The page shrinks but never grows, e.g. a start distance of 400 and a current
                    // 300 gives scale 0.75, while 500 gives 1.
                    float scale = Math.min(1.0f, (float) (distance / this.lastPinchDistance));
                    scrollableView.setScaleX(scale);
                    scrollableView.setScaleY(scale);
                }
                // The start distance is taken when the second finger lands (a pointer-down for
                // pointer index 1).
                if (action == MotionEvent.ACTION_DOWN || action == (MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT))) {
                    this.lastPinchDistance = distance;
                }
                // ACTION_UP is the final up. The mask also accepts pointer-up for any pointer
                // index, because the index sits in the higher bits.
                if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                    // Closing needs a pinch in progress, a final distance at most 10% wider than
                    // the start and exactly two fingers in the gesture; with a start of 400,
                    // releasing at 430 closes (430 ≤ 440), releasing at 450 does not and ends the
                    // pinch.
                    if (this.lastPinchDistance > 0.0d && distance <= this.lastPinchDistance * 1.1d && this.maxPointerCount == 2) {
                        if (this.isOverlay) {
                            this.isImageDetail = true;
                            finish();
                        } else {
                            navigateUp();
                        }
                        return true;
                    }
                    this.lastPinchDistance = 0.0d;
                }
            }
        } else if (this.webItemView != null) {
            this.swipeGestureEnabled = this.webItemView.getWebView() == null || this.webItemView.getWebView().getScrollX() == 0 || ev.getPointerCount() > 1;
        }
        // The briefing swipe check runs for every event before normal dispatch, so a close can
        // happen while the page also gets the move.
        handleFlipmagSwipe(ev);
        // An IllegalArgumentException from the view hierarchy's touch dispatch is logged and the
        // event reported as not handled instead of crashing.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Logger.main.error(e);
            return false;
        }
    }

    @Override
    public List<FeedItem> getCurrentItems() {
        return Collections.singletonList(this.currentItem);
    }

    /**
     * Only a flip-magazine page gets a FlipView, with overflip off, nothing done on flipping to
     * the end, 4 textures and the default cancel distance, plus a subscription that counts
     * completed flips; any other page becomes the content view directly.
     */
    void showDetailView(FlipPage detailView) {
        if (detailView instanceof FlipmagDetailView) {
            this.flipView = new FlipView(this, FlipSettings.getDefault()) {
                @Override
                protected int getCancelDistance() {
                    return this.defaultCancelDistance;
                }

                @Override
                protected boolean isOverflipEnabled() {
                    return false;
                }

                @Override
                protected void onFlipToEnd() {
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }
            };
            FlipEvents.events().filter(new Predicate<FlipEvents.Event>() {
                @Override
                public boolean test(FlipEvents.Event e) {
                    return e.flipView == DetailActivity.this.flipView && e.type == FlipEvents.Type.FLIP_WILL_COMPLETE;
                }
            }).compose(RxLifecycle.bind(this)).doOnNext(new Consumer<FlipEvents.Event>() {
                @Override
                public void accept(FlipEvents.Event ev) {
                    DetailActivity.this.flipCount++;
                }
            }).subscribe(new ObserverAdapter<FlipEvents.Event>() {
                // Errors on the flip event stream are ignored so they do not reach the default
                // handler.
                @Override
                public void onError(Throwable e) {
                }
            });
            this.flipView.setShouldHaveFlipToRefresh(false);
            this.flipView.addPage(detailView, null);
            registerFlipView(this.flipView);
            setContentView(this.flipView);
            return;
        }
        setContentView(detailView.getView());
    }

    /**
     * Before closing, posts the time spent in the section, built from the accumulated time plus
     * the time since the last resume when a resume timestamp is set, and returns
     * pages_since_last_ad with result code 3. The result must be set before super.finish for the
     * caller to receive it.
     */
    @Override
    public void finish() {
        Intent result = new Intent();
        if (this.section != null) {
            long elapsedMs = accumulatedTimeMs;
            if (resumeTimestamp > 0) {
                elapsedMs += System.currentTimeMillis() - resumeTimestamp;
            }
            SectionEventBus.instance.post(new SectionTimeEvent(this.section.getSectionId(), elapsedMs));
        }
        result.putExtra("pages_since_last_ad", this.pagesSinceLastAd);
        setResult(3, result);
        super.finish();
        if (this.isImageDetail) {
            overridePendingTransition(0, R.anim.fade_out);
        }
    }

    /**
     * Creates the AdManager when none exists, or replaces it when shouldRefresh is set; start runs
     * only on a newly created loader. The null check is repeated inside the lock, so two io-thread
     * calls racing on a null loader create just one. Then, if a flip-magazine page is current, its
     * page is reported as shown and pagesSinceLastAd is updated.
     */
    void refreshAds(final int viewIndex, boolean shouldRefresh) {
        final FeedItem item = this.currentItem;
        if (item != null && this.flipView != null) {
            boolean newAdLoader = false;
            if (this.adLoader != null) {
                if (shouldRefresh) {
                    synchronized (this.adLock) {
                        this.adLoader.destroy();
                        this.adLoader = AdManager.create(this.section.getSectionId(), item, this.viewSizeProvider, this.adReceivedCallback);
                        newAdLoader = true;
                    }
                }
            } else {
                synchronized (this.adLock) {
                    if (this.adLoader == null) {
                        this.adLoader = AdManager.create(this.section.getSectionId(), item, this.viewSizeProvider, this.adReceivedCallback);
                        newAdLoader = true;
                    }
                }
            }
            if (newAdLoader) {
                this.adLoader.start(viewIndex, this.pagesSinceLastAd, 0, ItemUtil.getAdContext(item), null);
            }
            View v = this.flipView.getCurrentView().getChild();
            if (v instanceof FlipmagDetailView) {
                FlipmagDetailView flipmagDetailView = (FlipmagDetailView) v;
                int currentPage = flipmagDetailView.getCurrentPage();
                this.adLoader.onPageShown(currentPage, this.adsByPage.get(currentPage), 0, this, ItemUtil.getAdContext(item), null, null);
                this.pagesSinceLastAd = this.adLoader.getPagesSinceLastAd();
            }
        }
    }

    /**
     * Runs on the main thread and does nothing while flips run; it is called again on the next
     * FLIPS_IDLE event. It asks the loader for an ad at the current page and inserts it into the
     * flip-magazine, or places a pending video ad when there is no ready ad.
     */
    void insertAdPage() {
        ThreadUtil.assertMainThread("tryInsertAdPage");
        if (this.flipView.getRunningFlips() != 0) {
            return;
        }
        View v = this.flipView.getCurrentView().getChild();
        if (v instanceof FlipmagDetailView) {
            final FlipmagDetailView flipmagDetailView = (FlipmagDetailView) v;
            int startPage = flipmagDetailView.getCurrentPage();
            final AdManager.AdHolder adHolder = this.adLoader.getAdForPage(startPage, ItemUtil.getAdContext(this.currentItem), null);
            if (adHolder != null) {
                final int adPageNumber = adHolder.ad.getPage();
                if (adHolder.asset != null) {
                    final int pageCount = flipmagDetailView.getPageCount();
                    // With related items appended, an ad is only placed on a page number below the
                    // magazine's page count.
                    if (!this.hasRelatedItems || adPageNumber < pageCount) {
                        String url = adHolder.asset.url;
                        // A null asset URL uses an empty stream that completes at once, so the ad
                        // page is inserted without a download.
                        Observable<ValueHolder<Pair<byte[], String>>> adDownload = url != null ? Downloader.download(url).observeOn(AndroidSchedulers.mainThread()).compose(RxLifecycle.bind(this)).doOnNext(new Consumer<ValueHolder<Pair<byte[], String>>>() {
                            @Override
                            public void accept(ValueHolder<Pair<byte[], String>> result) {
                                // Throwing here sends the stream to onError, which marks the ad's
                                // page as failed instead of inserting an empty ad page.
                                if (result.get() == null) {
                                    throw new RuntimeException("unsuccessful download of ad");
                                }
                            }
                        }) : Observable.empty();
                        adDownload.subscribe(new ObserverAdapter<ValueHolder<Pair<byte[], String>>>() {
                            @Override
                            public void onComplete() {
                                DetailActivity.this.adsByPage.put(adPageNumber, adHolder.ad);
                                AdItemView adView = (AdItemView) View.inflate(DetailActivity.this, R.layout.ad_item_view, null);
                                adView.bindAd(DetailActivity.this.section, adHolder);
                                adView.setVideoInfo(adHolder.ad);
                                adView.setItem(DetailActivity.this.section, DetailActivity.this.currentItem);
                                flipmagDetailView.insertPage(adPageNumber, adView);
                            }

                            @Override
                            public void onError(Throwable e) {
                                AdManager.log.error(e);
                                DetailActivity.this.adLoader.markFailed(adPageNumber, true, null);
                            }
                        });
                    }
                } else {
                    // An ad without an asset is inserted only as a full-bleed MRAID item with a
                    // view the loader already built.
                    FeedItem adItem = adHolder.ad.item;
                    if (adItem != null && adHolder.view != null && adItem.isMraidFullBleed()) {
                        this.adsByPage.put(adPageNumber, adHolder.ad);
                        flipmagDetailView.insertPage(adPageNumber, adHolder.view);
                    }
                }
            } else {
                Ad pendingAd = this.adLoader.pendingVideoAd;
                if (pendingAd != null) {
                    int lastAdPage = 0;
                    if (this.adsByPage.size() > 0) {
                        lastAdPage = this.adsByPage.keyAt(this.adsByPage.size() - 1);
                    }
                    int nextPage = flipmagDetailView.getCurrentPage() + 1;
                    // The video ad goes after the last ad page plus its minimum spacing, but never
                    // before the next page. Example: last ad at page 2, spacing 3, current page 4
                    // gives max(5, 5) = 5, inserted if the magazine has more than 5 pages; at
                    // current page 1 the target 5 lies beyond the next page 2, so it waits.
                    int targetPage = Math.max(lastAdPage + pendingAd.min_pages_before_shown, nextPage);
                    if (targetPage < flipmagDetailView.getPageCount() && targetPage <= nextPage) {
                        if (pendingAd.item != null && pendingAd.item.isVideoAd()) {
                            this.adsByPage.put(targetPage, pendingAd);
                            VideoAdItemView videoAdItemView = (VideoAdItemView) LayoutInflater.from(this).inflate(R.layout.video_ad_item_view, flipmagDetailView, false);
                            videoAdItemView.setItem(this.section, pendingAd.item);
                            flipmagDetailView.insertPage(targetPage, videoAdItemView);
                            this.adLoader.pendingVideoAd = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Back first steps back in web history, through detailView in single-view mode or the current
     * FlipView page otherwise, then removes the top fragment of the back stack, and only then
     * closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (this.isSingleView && this.detailView != null && (this.detailView.getView() instanceof WebDetailView)) {
            WebDetailView webDetailView = (WebDetailView) this.detailView.getView();
            if (webDetailView.goBack()) {
                return;
            }
        } else {
            View currentPageView = getCurrentPageView();
            if ((currentPageView instanceof WebDetailView) && ((WebDetailView) currentPageView).goBack()) {
                return;
            }
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            Fragment fragment = getSupportFragmentManager().findFragmentById(entry.getId());
            if (fragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
                getSupportFragmentManager().popBackStack();
                return;
            }
        }
        super.onBackPressed();
    }

    public void onCloseCornerPressed(View v) {
        navigateUp();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout();
    }

    /**
     * Builds the screen in order: exit checks, reading extras, metering state, resolving the item,
     * logging the open, choosing the page, placing it in a FlipView or alone, then wiring ads.
     * Each early exit calls finish and returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String currentItemId;
        FlipPage detailViewContent;
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        // With no section and at most one extra there is nothing to show.
        if (this.section == null && (extras == null || extras.size() <= 1)) {
            Logger.main.info("exiting, no section present");
            finish();
            return;
        }
        if (!FlipboardManager.getInstance().getAccountStatus().isActive()) {
            String status = FlipboardManager.getInstance().getAccountStatus().getState();
            if (status != null && status.equals("disabled")) {
                MessageHelper.showError(this, getResources().getString(R.string.account_disabled_message));
                finish();
                return;
            }
        }
        setFullscreen(true);
        this.openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", this.openedFromBriefing);
        this.pullDownThreshold = AndroidUtil.dpToPx(this, 14.0f);
        this.pullUpThreshold = AndroidUtil.dpToPx(this, 120.0f);
        // Missing extras read as 0 pages since the last ad and -1 for the carousel position.
        this.pagesSinceLastAd = extras.getInt("pages_since_last_ad");
        this.carouselPosition = extras.getInt("position_in_round_up_item_carousel", -1);
        boolean fromWidget = extras.getBoolean("extra_opened_from_widget", false);
        // Opening from a widget always turns off overlay mode.
        this.isOverlay &= !fromWidget;
        if (this.sectionItem != null) {
            boolean shouldMeterOnServiceName = this.sectionItem.getContentService() != null && this.sectionItem.getContentService().equals(this.section.getService());
            this.meteringApplies = this.sectionItem.getMeteringEnabled() && shouldMeterOnServiceName;
            this.showRoadBlock = this.sectionItem.getMeteringEnabled() && (shouldMeterOnServiceName || (FlipboardManager.getInstance().isPhone() && FlipboardManager.getInstance().isMeteredService(this.sectionItem.getContentService())));
        }
        // A saved state's item id takes precedence over the intent's, so recreation shows the item
        // that was current.
        if (savedInstanceState == null || !savedInstanceState.containsKey("extra_current_item")) {
            currentItemId = extras.getString("extra_current_item");
        } else {
            currentItemId = savedInstanceState.getString("extra_current_item");
        }
        if (this.section != null) {
            this.currentItem = this.section.getItem(currentItemId);
            this.currentItem = ItemUtil.resolveItem(this.currentItem);
            // If the section no longer holds the item, the saved JSON copy is restored and added
            // to the section so later lookups by id find it.
            if (this.currentItem == null && savedInstanceState != null) {
                String json = savedInstanceState.getString("state_item_json");
                if (json != null) {
                    this.currentItem = JsonSerializer.fromJson(json, FeedItem.class);
                    if (this.section != null && this.currentItem != null) {
                        this.section.addItems(Collections.singletonList(this.currentItem));
                    }
                }
            }
            // The widget open event and the section's item-opened call happen only for non-overlay
            // launches.
            if (!this.isOverlay) {
                if (fromWidget) {
                    UsageEvents.logOpenedFromWidget(getIntent(), this.section.getSectionId(), currentItemId, this.currentItem);
                }
                this.section.onItemOpened();
            }
        }
        this.navFrom = extras.getString("flipboard_nav_from");
        // Without a resolved item, a synthetic item with the requested id is used for the read
        // mark and the open event, carrying the referring ad when its id is positive.
        FeedItem itemToSetRead = this.currentItem;
        if (itemToSetRead == null) {
            itemToSetRead = new FeedItem("synthetic-client-unknown-item-type");
            itemToSetRead.setId(currentItemId);
            int adId = extras.getInt("extra_referring_ad_id");
            if (adId > 0) {
                Ad referringAd = new Ad();
                referringAd.ad_id = adId;
                referringAd.ad_type = extras.getString("extra_referring_ad_type");
                itemToSetRead.setAdHolder(new AdManager.AdHolder(referringAd));
            }
        }
        markItemRead(null, itemToSetRead, this.section);
        UsageEvents.logItemOpened(itemToSetRead, this.section, this.navFrom, null, AndroidUtil.getScreenType(this), this.carouselPosition);
        MeteringHelper.AccessResult accessResult = MeteringHelper.checkAccess(this, this.sectionItem);
        // The road block replaces the content only when metering shows it and the access check
        // returns NONE; its buttons lead to the service login flows.
        if (this.showRoadBlock && accessResult == MeteringHelper.AccessResult.NONE) {
            final RoadBlock roadBlock = (RoadBlock) View.inflate(this, R.layout.road_block, null);
            final String contentService = this.sectionItem.getContentService();
            roadBlock.setService(contentService);
            roadBlock.setLogoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetailActivity.this.onServiceLogoClicked(contentService);
                }
            });
            roadBlock.setSubscribeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DetailActivity.this.openServiceLogin(roadBlock, contentService, true);
                }
            });
            roadBlock.setSignInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DetailActivity.this.openServiceLogin(roadBlock, contentService, false);
                }
            });
            detailViewContent = new ViewFlipPage(roadBlock);
            this.isSingleView = true;
        } else {
            if (extras.getBoolean("section_fetch_new", false)) {
                this.fetchNewSection = true;
            }
            this.launchedBySstream = extras.getBoolean("extra_launched_by_sstream", false);
            if (this.launchedBySstream) {
                this.flipboardButtonTitle = extras.getString("extra_flipboard_button_title");
                String originSectionIdentifier = getIntent().getStringExtra("extra_origin_section_id");
                if (originSectionIdentifier != null) {
                    this.originSection = flipboardManager.getUser().getSectionById(originSectionIdentifier);
                    if (this.originSection == null) {
                        this.originSection = new Section(originSectionIdentifier, null, null, null, null, false);
                        flipboardManager.getUser().addSection(this.originSection);
                    }
                } else {
                    this.originSection = this.section;
                }
            }
            if (extras.containsKey("detail_image_url")) {
                detailViewContent = createViewFromBundle(extras);
                this.isSingleView = true;
            } else if (extras.containsKey("detail_open_url")) {
                detailViewContent = createViewFromBundle(extras);
                this.isSingleView = true;
            } else {
                // With no section item but a fetch requested, a loading page waits for the
                // section; a null section is reported and leads to the exit below.
                if (this.sectionItem == null && this.fetchNewSection) {
                    if (this.section != null) {
                        detailViewContent = createSectionView();
                        this.isSingleView = true;
                    } else {
                        ErrorReporter.report(new IllegalStateException("Section null from sstream"), null);
                        this.fetchNewSection = false;
                        detailViewContent = null;
                    }
                } else if (this.currentItem == null) {
                    detailViewContent = null;
                } else {
                    // The item view is recorded for metering; flip-magazine pages go into a
                    // FlipView, every other page stays single.
                    detailViewContent = createDetailView(this.currentItem);
                    MeteringHelper.recordItemView(this, this.currentItem);
                    this.isSingleView = !this.isFlipmag;
                }
            }
        }
        // A missing page is an error unless a section fetch is pending; a widget launch restarts
        // the app's launch screen in a new cleared task so the user lands somewhere.
        if (detailViewContent == null && !this.fetchNewSection) {
            Logger.main.info("exiting, can't find a fitting detailview");
            ErrorReporter.report(new IllegalStateException("can't find a fitting detailview"), "section is " + this.section + ", item id is " + this.itemId + ", extras: " + extras);
            if (fromWidget) {
                Intent intent = LaunchActivity.createIntent(this, this.navFrom);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return;
        }
        if (this.isSingleView) {
            this.detailView = detailViewContent;
            if (detailViewContent != null) {
                setContentView(this.detailView.getView());
            }
        } else {
            this.flipView = new FlipView(this, FlipSettings.getDefault()) {
                @Override
                protected int getCancelDistance() {
                    return this.defaultCancelDistance;
                }

                @Override
                protected boolean isOverflipEnabled() {
                    return false;
                }

                @Override
                protected void onFlipToEnd() {
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }
            };
            this.flipView.setShouldHaveFlipToRefresh(false);
            // Counts completed flips and logs the page count and index after each finished flip,
            // on the main thread.
            FlipEvents.events().filter(new Predicate<FlipEvents.Event>() {
                @Override
                public boolean test(FlipEvents.Event e) {
                    return e.flipView == DetailActivity.this.flipView && (e.type == FlipEvents.Type.FLIP_WILL_COMPLETE || e.type == FlipEvents.Type.FLIP_FINISHED);
                }
            }).compose(RxLifecycle.bind(this)).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<FlipEvents.Event>() {
                @Override
                public void accept(FlipEvents.Event event) {
                    if (event.type == FlipEvents.Type.FLIP_WILL_COMPLETE) {
                        DetailActivity.this.flipCount++;
                    } else if (event.type == FlipEvents.Type.FLIP_FINISHED) {
                        DetailActivity.log.info("Number of pages: %d, current index: %d", DetailActivity.this.flipView.getNumberOfPages(), DetailActivity.this.flipView.getCurrentViewIndex());
                    }
                }
            }).subscribe();
            this.flipView.addPage(detailViewContent, null);
            registerFlipView(this.flipView);
            // The related-items page is only loaded on phones.
            if (FlipboardManager.getInstance().isPhone()) {
                loadRelatedItems();
            }
            setContentView(this.flipView);
            this.detailView = detailViewContent;
        }
        // Ads are wired only for a section item inside a FlipView: one forced refresh at start,
        // then FLIPS_IDLE and FLIP_WILL_COMPLETE events go to the io thread, where the loader is
        // created if missing and each idle page is reported as shown and checked against the last
        // page; idle events then return to the main thread to try insertAdPage.
        if (this.sectionItem != null && this.flipView != null) {
            final int currentViewIndex = this.flipView.getCurrentViewIndex();
            // Observable.empty completes at once, so this only runs refreshAds once on the io
            // scheduler, skipped if the activity is already past its lifecycle.
            Observable.empty().compose(RxLifecycle.bind(this)).observeOn(Schedulers.io()).doOnComplete(new Action() {
                @Override
                public void run() {
                    DetailActivity.this.refreshAds(currentViewIndex, true);
                }
            }).subscribe(new ObserverAdapter<>());
            FlipEvents.events().filter(new Predicate<FlipEvents.Event>() {
                @Override
                public boolean test(FlipEvents.Event e) {
                    return e.flipView == DetailActivity.this.flipView && (e.type == FlipEvents.Type.FLIPS_IDLE || e.type == FlipEvents.Type.FLIP_WILL_COMPLETE);
                }
            }).compose(RxLifecycle.bind(this)).observeOn(Schedulers.io()).map(new Function<FlipEvents.Event, FlipEvents.Event>() {
                @Override
                public FlipEvents.Event apply(FlipEvents.Event event) {
                    if (event.page != null) {
                        View containedView = event.page.getChild();
                        if (containedView instanceof FlipmagDetailView) {
                            FlipmagDetailView flipmagDetailView = (FlipmagDetailView) containedView;
                            if (DetailActivity.this.adLoader == null) {
                                DetailActivity.this.refreshAds(currentViewIndex, false);
                            }
                            if (event.type == FlipEvents.Type.FLIPS_IDLE) {
                                int startPage = flipmagDetailView.getCurrentPage();
                                // reachedLastPage stays true once any idle state lands on the
                                // magazine's last page.
                                DetailActivity.this.reachedLastPage = DetailActivity.this.reachedLastPage || startPage == flipmagDetailView.getPageCount() - 1;
                                if (DetailActivity.this.adLoader != null) {
                                    Ad pageAd = DetailActivity.this.adsByPage.get(startPage);
                                    DetailActivity.this.adLoader.onPageShown(startPage, pageAd, 0, DetailActivity.this, ItemUtil.getAdContext(DetailActivity.this.currentItem), null, null);
                                    DetailActivity.this.pagesSinceLastAd = DetailActivity.this.adLoader.getPagesSinceLastAd();
                                }
                            }
                        }
                    }
                    return event;
                }
            }).filter(new Predicate<FlipEvents.Event>() {
                @Override
                public boolean test(FlipEvents.Event e) {
                    return e.type == FlipEvents.Type.FLIPS_IDLE;
                }
            }).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<FlipEvents.Event>() {
                @Override
                public void accept(FlipEvents.Event flipEvent) {
                    DetailActivity.this.insertAdPage();
                }
            }).subscribe(new ObserverAdapter<>());
        }
        PerfTracker.onActivityCreated();
        ScreenTracker.trackScreen(this, "detail");
    }

    /**
     * The current FlipView page, when the index is valid, lets the report include a flip-magazine
     * page count; loading about:blank stops the web page's content after the screen is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.adLoader != null) {
            this.adLoader.destroy();
        }
        View currentPageView = null;
        if (this.flipView != null) {
            int currentIndex = this.flipView.getCurrentViewIndex();
            if (this.flipView.getNumberOfPages() > currentIndex) {
                currentPageView = this.flipView.getViewAt(currentIndex);
            }
        }
        reportItemViewed(this.currentItem, currentPageView);
        if (this.webItemView != null && this.webItemView.getWebView() != null) {
            this.webItemView.getWebView().loadUrl("about:blank");
        }
    }

    /**
     * Ignored while clicks or navigation are blocked or when the view's tag is not a feed item; an
     * image opens a nested detail screen with request code 101 and a video is played.
     */
    public void onDetailImageClicked(View v) {
        if (!FlipboardManager.getInstance().isClickBlocked() && !FlipboardManager.getInstance().isNavigationBlocked() && (v.getTag() instanceof FeedItem)) {
            FeedItem item = (FeedItem) v.getTag();
            if (item.isImage()) {
                startActivityForResult(UrlOpener.createDetailIntent(this, item.getId(), this.section.getSectionId(), true, "detail"), 101);
            } else if (item.isVideo()) {
                ItemShareHandler.playVideo(this, this.section.getSectionId(), null, item, null, "detail", false);
            }
        }
    }

    /**
     * Adds the time since resume to timeSpentMillis. Under metering, leaving while the road block
     * is the current FlipView page finishes the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.timeSpentMillis += SystemClock.elapsedRealtime() - this.resumedAtMillis;
        if (this.flipView != null && this.flipView.getNumberOfPages() > 0 && (this.meteringApplies || this.showRoadBlock)) {
            View v = this.flipView.getViewAt(this.flipView.getCurrentViewIndex());
            if (v instanceof RoadBlock) {
                finish();
            }
        }
    }

    /**
     * Restarts the visible-time timer and refreshes ads on the io scheduler without forcing a new
     * loader.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.resumedAtMillis = SystemClock.elapsedRealtime();
        final int viewIndex = this.flipView != null ? this.flipView.getCurrentViewIndex() : 0;
        Observable.empty().compose(RxLifecycle.bind(this)).observeOn(Schedulers.io()).doOnComplete(new Action() {
            @Override
            public void run() {
                DetailActivity.this.refreshAds(viewIndex, false);
            }
        }).subscribe(new ObserverAdapter<>());
    }

    /**
     * The item id is saved only when a FlipView exists, while the JSON copy is saved whenever
     * there is an item; onCreate reads the id first and the JSON as a fallback.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.flipView != null && this.currentItem != null && this.currentItem.getId() != null) {
            outState.putString("extra_current_item", this.currentItem.getId());
        }
        if (this.currentItem != null) {
            outState.putString("state_item_json", JsonSerializer.toJson(this.currentItem));
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE) && intent.getDataString() != null && intent.getDataString().contains("flipmag://")) {
            return;
        }
        super.startActivity(intent);
    }

    public void onServiceLogoClicked(String serviceId) {
    }

    /**
     * Trackball events are consumed and ignored here and in onTrackballEvent.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public String getUsageType() {
        return "item";
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        return true;
    }
}
