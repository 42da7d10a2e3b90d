/*
 * Wraps a topic section as a BoardPage. It starts with a loading spinner, asks for a feed update
 * of the section, and reads subsection links from the first sidebar group that has a "tabs" render
 * hint. It then hosts either a tabbed TopicSpaceSectionPage or a flipping SectionPage inside a
 * refresh layout, keeping one page at a time in sectionContainer. Most BoardPage calls are
 * forwarded to currentPage, which stays null until onCreate leads to loadSection. The refreshing
 * flag and stateHolder are carried over onto every page that replaces the previous one.
 */
package flipboard.space

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import flipboard.activities.BaseActivity
import flipboard.gui.SectionRefreshLayout
import flipboard.gui.board.BoardPage
import flipboard.gui.section.SectionPage
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.updateFeeds

import flipboard.util.ViewContexts

import core.app.device.layout.ScreenLayout
import core.res.R
import core.topic.TopicSpaceSectionPage
import core.util.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter

import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * onPagingChanged receives true while the flip view is off page 0 or moving away from it, and
 * false once it rests on page 0 again.
 */
class TopicSpaceView(
    private val activity: BaseActivity,
    private val model: TopicSpaceSectionPage.Model,
    private val section: Section,
    private val navFrom: String,
    private val sourceSection: Section? = null,
    private val feedItem: FeedItem? = null,
    private val showHeader: Boolean,
    private val topMarginEnabled: Boolean,
    private val refreshStart: Int,
    private val showPageOnLoad: Boolean,
    private val onPagingChanged: ((Boolean) -> Unit)? = null
) : BoardPage {
    /**
     * The view is inflated with no parent, so its layout params come from whatever container the
     * host adds getContentView() to.
     */
    @SuppressLint("InflateParams")
    private val contentView: ViewGroup = (LayoutInflater.from(activity).inflate(R.layout.topic_space_view, null) as ViewGroup)
    /**
     * Holds exactly one page view, because loadSection clears it before adding the next one.
     */
    private val sectionContainer = contentView.findViewById<ViewGroup>(R.id.topic_space_section_container)
    private var currentPage: BoardPage? = null
    private var currentSection: Section? = null
    /**
     * The underline is shown only when the top margin is disabled.
     */
    private val subsectionsBar = contentView.findViewById<TopicSpaceSubsectionsBar>(R.id.topic_space_subsections_bar).apply {
        setShowUnderline(!this@TopicSpaceView.topMarginEnabled)
    }
    private val loadingIndicator = contentView.findViewById<ProgressBar>(R.id.topic_space_loading)
    private val isTabletLayout = ScreenLayout.isTablet()
    /**
     * Accumulated scroll offset of the bar, kept within [-bar height, 0] by scrollListener.
     */
    private var subsectionsTranslation = 0f
    /**
     * Last value given to setRefreshing, replayed onto each newly built page so a page swap does
     * not lose the refresh state.
     */
    private var refreshing = false
    /**
     * One holder shared by the subsections bar and every page built in loadSection, so saved state
     * survives page swaps.
     */
    private val stateHolder = SavedState()

    class SavedState {
        var state: Parcelable? = null
    }

    init {
        // The extra top margin is only applied when enabled, which also decides whether the tablet
        // subsections bar is shown in onCreate.
        if (topMarginEnabled) {
            val params = subsectionsBar.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = activity.resources.getDimensionPixelSize(R.dimen.topic_space_subsections_bar_top_margin)
            subsectionsBar.layoutParams = params
        }
        loadingIndicator.indeterminateDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.brand_accent), PorterDuff.Mode.SRC_IN)
    }

    override fun getSavedState(): Bundle? {
        return currentPage?.getSavedState()
    }

    override fun isReady(): Boolean {
        // Before any page exists, the view reports itself ready.
        return currentPage?.isReady() ?: true
    }

    override fun getSection(): Section? {
        return currentSection
    }

    override fun getFeedItems(): MutableList<FeedItem>? {
        return currentPage?.getFeedItems()
    }

    override fun refresh() {
        currentPage?.refresh()
    }

    override fun setRefreshing(refreshing: Boolean, enabled: Boolean) {
        this.refreshing = refreshing
        currentPage?.setRefreshing(refreshing, enabled)
    }

    override fun reset() {
        currentPage?.reset()
    }

    /**
     * The subscription is set up before updateFeeds runs because a PublishSubject does not replay
     * items emitted before subscription; toSerialized serializes emissions coming from other
     * threads.
     */
    override fun onCreate(state: Bundle?) {
        val updatedSections = PublishSubject.create<List<Section>>().toSerialized()
        observeOnMain(updatedSections)
                .doOnNext({ sectionList ->
                    // Subsections come from the first sidebar group rendered as tabs
                    val tabsContainer = sectionList.getOrNull(0)?.sidebarGroups?.firstOrNull { it.renderHints.any { hint -> hint.type == "tabs" } }
                    // Items that cannot be converted to a valid link are dropped, so a group with
                    // only invalid items counts as empty.
                    val sectionLinks = tabsContainer?.items?.mapNotNull { it.toValidSectionLink() }
                    if (sectionLinks.isNullOrEmpty()) {
                        showInitialSection(state)
                    } else {
                        val firstSection = sectionLinks[0]
                        // Tablet with top margin shows the bar and tab pages; tablet without it
                        // hides the bar but keeps tab pages; phone hides the bar and uses a
                        // flipping SectionPage with the links.
                        if (isTabletLayout) {
                            if (topMarginEnabled) {
                                subsectionsBar.setSubsections(sectionLinks, firstSection.remoteId, stateHolder, { sectionLink ->
                                    loadSection(FlipboardManager.instance.user.getSectionByLink(sectionLink), true, true, true)
                                })
                                // The first load is posted so it runs after setSubsections on a
                                // later main-thread pass, when the bar height read as yOffset in
                                // loadSection is taken.
                                subsectionsBar.post {
                                    loadSection(FlipboardManager.instance.user.getSectionByLink(firstSection), true, false, true)
                                }
                            } else {
                                subsectionsBar.visibility = View.GONE
                                loadSection(FlipboardManager.instance.user.getSectionByLink(firstSection), true, false, true, null, sectionLinks)
                            }
                        } else {
                            subsectionsBar.visibility = View.GONE
                            loadSection(FlipboardManager.instance.user.getSectionByLink(firstSection), true, false, false, null, sectionLinks)
                        }
                    }
                }).doFinally {
                    // Runs when the update stream terminates or is disposed, removing the spinner
                    // from the layout entirely.
                    loadingIndicator.visibility = View.GONE
                    contentView.removeView(loadingIndicator)
                }.subscribe(ObserverAdapter())

        // If updateFeeds returns false, the plain section is shown at once; a later emission with
        // tabs can still replace it through loadSection.
        val didLoadCache = updateFeeds(listOf(section), false, 0, updateObserver = updatedSections)
        if (!didLoadCache) {
            showInitialSection(state)
        }
    }

    /**
     * This is the only path that passes the onCreate bundle on to a page, and the layout type
     * follows section.prefersListLayout().
     */
    private fun showInitialSection(state: Bundle?) {
        subsectionsBar.visibility = View.GONE
        loadSection(section, false, false, section.prefersListLayout(), state, null)
    }

    override fun onDestroy() {
        currentPage?.onDestroy()
    }

    // Slides the subsections bar out of view as the list scrolls
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Example with a bar height of 120: dy 50 gives -50, then dy 100 gives -150 clamped to
            // -120, then dy -30 gives -90.
            subsectionsTranslation = (subsectionsTranslation - dy).coerceIn(-subsectionsBar.height.toFloat(), 0f)
            subsectionsBar.translationY = subsectionsTranslation
        }
    }

    private fun onFlipProgressChanged(percent: Float, from: Int, to: Int) {
        // Snap nearly finished flips to their end values
        val flipPercent = if (percent < 0.001) {
            0f
        } else if (percent > 0.999) {
            1f
        } else {
            percent
        }
        // A flip toward page 0 reports paging until it completes; a flip away from page 0 reports
        // paging as soon as progress leaves 0.
        if (to == 0) {
            onPagingChanged?.invoke(flipPercent != 1f)
        } else if (from == 0) {
            onPagingChanged?.invoke(flipPercent != 0f)
        }
    }

    private fun onPageSelected(index: Int, causedByUser: Boolean) {
        // A return to page 0 that the user did not cause reports paging as ended even without flip
        // progress.
        if (!causedByUser && index == 0) {
            onPagingChanged?.invoke(false)
        }
        if (index > 0) {
            // Pages that are not a SectionPage yield null, which clears the active flip view.
            val flipView = (currentPage as? SectionPage)?.flipView
            activity.setActiveFlipView(flipView)
        } else {
            activity.setActiveFlipView(null)
        }
    }

    /**
     * Rebuilds only when the section changes; a repeated call for the current section just
     * refreshes if the page is not ready.
     */
    private fun loadSection(section: Section, shouldRefresh: Boolean, fromSubsection: Boolean, hasTabs: Boolean, state: Bundle? = null, sectionLinks: List<ValidSectionLink>? = null) {
        if (section != currentSection) {
            currentSection = section
            sectionContainer.removeAllViews()

            // The old page is stopped and destroyed before the new one is built so only one page
            // is live.
            currentPage?.setRefreshing(false, false)
            currentPage?.onDestroy()

            var view: View
            val page: BoardPage
            val origin = if (fromSubsection) "subtab" else navFrom
            // The outer topic section is passed as the carousel only for refreshing loads, which
            // are the subsection loads.
            val carouselSection = if (shouldRefresh) this.section else null
            if (hasTabs) {
                // The bar is slid back to 0 and the scroll listener is taken off the outgoing
                // page, so offsets do not carry over.
                if (shouldRefresh && subsectionsBar.visibility == View.VISIBLE) {
                    (currentPage as? TopicSpaceSectionPage)?.removeScrollListener(scrollListener)
                    subsectionsTranslation = 0f
                    subsectionsBar.animate().translationY(0f).setDuration(200).start()
                }
                val hasSubsectionsBar = shouldRefresh && subsectionsBar.visibility == View.VISIBLE
                val yOffset = subsectionsBar.height
                val sectionPage = TopicSpaceSectionPage(activity, model, section, origin, showHeader, topMarginEnabled,
                        hasSubsectionsBar, yOffset, {subsection ->
                    model.loadedSections.remove(section)
                    loadSection(FlipboardManager.instance.user.getSectionByLink(subsection), true, true, true, sectionLinks = sectionLinks)
                },
                        carouselSection, sectionLinks, stateHolder,
                        sourceSection, feedItem)
                sectionPage.onCreate(state)
                if (shouldRefresh && subsectionsBar.visibility == View.VISIBLE) {
                    sectionPage.addScrollListener(scrollListener)
                }
                view = sectionPage.view
                page = sectionPage
            } else {
                // Detach from the previous page's flip view
                (currentPage as? SectionPage)?.flipView?.let {
                    it.removeOnFlipProgressListener(this::onFlipProgressChanged)
                    it.removeOnPageSelectedListener(this::onPageSelected)
                }
                val sectionPage = SectionPage(origin, carouselSection, sourceSection, feedItem, true,
                        section, sectionLinks, stateHolder, {subsection ->
                    loadSection(FlipboardManager.instance.user.getSectionByLink(subsection), true, true, false, sectionLinks = sectionLinks)
                }, !topMarginEnabled && !FlipboardManager.instance.user.isReadOnly(), FlipboardManager.instance.isSharingEnabled() && !section.isPrivate(),
                        showHeader, topMarginEnabled || shouldRefresh, topMarginEnabled, false, {activity})
                sectionPage.flipView.addOnFlipProgressListener(this::onFlipProgressChanged)
                sectionPage.flipView.addOnPageSelectedListener(this::onPageSelected)
                sectionPage.flipView.setBlockParentTouchesAfterFirstPage(true)
                sectionPage.onCreate(state)
                // Only when showPageOnLoad is set does the new flip view become active right away;
                // otherwise onPageSelected sets it later.
                if (showPageOnLoad) {
                    activity.setActiveFlipView(sectionPage.flipView)
                }
                page = sectionPage

                val refreshLayout = SectionRefreshLayout(activity)
                // Both indicator positions are measured from refreshStart, the end one lower by
                // refresh_indicator_offset.
                refreshLayout.setIndicatorOffset(false, refreshStart, refreshStart + activity.resources.getDimensionPixelOffset(R.dimen.refresh_indicator_offset))
                refreshLayout.setColorSchemeResources(R.color.brand_accent)
                refreshLayout.setOnRefreshListener {
                    // A refresh layout belonging to a replaced page only stops its own spinner
                    // instead of refreshing.
                    if (currentPage === page) {
                        page.refresh()
                    } else {
                        refreshLayout.isRefreshing = false
                    }
                }
                refreshLayout.addView(sectionPage.flipView)
                view = refreshLayout
                // Stop the refresh indicator once a non load-more update arrives
                observeOnMain(ViewContexts.bindTo(section.itemEventBus.events(), refreshLayout).filter { !it.isLoadMore })
                        .doOnNext { refreshLayout.isRefreshing = false }
                        .subscribe(ObserverAdapter())
            }
            sectionContainer.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            // Refresh state is replayed with enabled false before the page becomes current.
            page.setRefreshing(refreshing, false)
            currentPage = page
        } else if (!isReady()) {
            refresh()
        }
    }

    /**
     * The host attaches this root view; pages are swapped inside it without replacing it.
     */
    fun getContentView(): ViewGroup {
        return contentView
    }
}
