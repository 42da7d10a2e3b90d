package flipboard.gui.section

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import flipboard.activities.BaseActivity
import flipboard.app.flipping.FlipView
import flipboard.app.flipping.ViewFlipPage
import flipboard.gui.board.BoardPage
import flipboard.gui.flip.FlipSettings
import flipboard.gui.section.item.SectionItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.space.TopicSpaceView
import flipboard.toolbox.Observer
import flipboard.util.ItemOpener
import flipboard.util.UrlOpener

/** The section's items on flip pages, two a page; flipping near the last page loads more. */
class SectionPage(
    navFrom: String, carouselSection: Section?, sourceSection: Section?, feedItem: FeedItem?, isActive: Boolean,
    section: Section, private val sectionLinks: List<ValidSectionLink>?, private val stateHolder: TopicSpaceView.SavedState,
    private val onSubsectionClicked: (ValidSectionLink) -> Unit, showFollow: Boolean, showShare: Boolean, showHeader: Boolean,
    hasToolbar: Boolean, topMarginEnabled: Boolean, isPreview: Boolean, activityProvider: () -> BaseActivity
) : ItemsPage(activityProvider(), section, navFrom) {
    val flipView = FlipView(activity, FlipSettings.getDefault())
    val view: View get() = flipView
    private val shown = HashSet<FeedItem>() // the items on the pages (a FeedItem equals only itself)
    private var pages = 0

    init {
        flipView.addOnPageSelectedListener { index, _ -> if (index >= pages - 2) loadMore() }
    }

    // Appends the items not shown yet (new ones on top included). An item gone from the section (hidden, or
    // replaced by a refresh) takes the pages down: they are built again, near the page that was shown.
    override fun rebuild() {
        val items = getSection().items
        var at = -1
        if (!items.toSet().containsAll(shown)) {
            at = flipView.getCurrentViewIndex()
            flipView.removeAllPages()
            shown.clear()
            pages = 0
        }
        for (chunk in items.filter { shown.add(it) }.chunked(2)) {
            val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            // The subsection links head the first page when no bar shows them
            if (pages == 0 && sectionLinks != null) page.addView(TopicSpaceSubsectionsBar(activity).apply { setSubsections(sectionLinks, getSection().sectionId, stateHolder, onSubsectionClicked) })
            for (item in chunk) page.addView(bindItemView(createItemView(item.isVideo), item), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            flipView.addPage(ViewFlipPage(page), null)
            pages++
        }
        if (at > 0) flipView.flipTo(minOf(at, pages - 1))
    }

    // The host's refresh layout shows the indicator
    override fun setRefreshing(refreshing: Boolean, enabled: Boolean) {}
    override fun reset() = flipView.flipTo(0)
}

/** A page of a section's items, rebuilt after each completed update and removed item (observers run on the main thread). */
abstract class ItemsPage(protected val activity: Activity, private val section: Section, private val navFrom: String) : BoardPage {
    private var loadingMore = false
    private val observer = object : Observer<Section, Section.UpdateState, Any?> {
        override fun onEvent(sender: Section, state: Section.UpdateState, payload: Any?) {
            if (state == Section.UpdateState.END_UPDATE) loadingMore = false
            else if (state != Section.UpdateState.ITEM_REMOVED) return
            rebuild()
        }
    }

    protected abstract fun rebuild()

    protected fun loadMore() {
        if (loadingMore) return
        loadingMore = true
        SectionUpdater.loadMore(section)
    }

    protected fun createItemView(video: Boolean): SectionItemView = if (video) VideoItemView(activity) else StoryboardItemView(activity)

    /** Binds the item; a tap opens an album's image, the section a card stands for, else the item in DetailActivity. */
    protected fun bindItemView(itemView: SectionItemView, item: FeedItem): View {
        itemView.bind(section, item)
        return itemView.getView().apply {
            setOnClickListener {
                val standsFor = item.section
                when {
                    item.isAlbum -> ItemOpener.openAlbum(item, activity, navFrom)
                    standsFor?.remoteid != null -> SectionNavigator.fromSectionLink(ValidSectionLink(standsFor.remoteid, standsFor.title)).open(activity, navFrom)
                    else -> activity.startActivity(UrlOpener.createDetailIntent(activity, item.id, section.sectionId, true, navFrom))
                }
            }
        }
    }

    override fun getSavedState(): Bundle? = null
    override fun isReady(): Boolean = section.hasItems()
    override fun getSection(): Section = section
    override fun getFeedItems(): MutableList<FeedItem>? = section.items
    override fun refresh() {
        SectionUpdater.refresh(section)
    }

    override fun onCreate(state: Bundle?) {
        section.addObserver(observer)
        rebuild()
        SectionUpdater.update(section, false)
    }

    override fun onDestroy() {
        section.removeObserver(observer)
    }
}
