/*
 * Shows a section's feed items in a RecyclerView inside a SectionRefreshLayout, which is exposed
 * as `view`. Each rebuild() stops the refresh spinner, copies the section's current items, and
 * records the section in the shared Model if it has any items. It then tells the adapter to
 * redraw. The adapter gets its item views from the inherited createItemView and bindItemView, and
 * calls loadMore() while binding either of the last two rows. Pulling the list down calls
 * refresh().
 */
package core.topic

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.R
import flipboard.activities.BaseActivity
import flipboard.gui.SectionRefreshLayout
import flipboard.gui.section.ItemsPage
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.space.TopicSpaceView

/** The section's items as a list that pulls to refresh and loads more near its end. */
class TopicSpaceSectionPage(
    activity: BaseActivity, private val model: Model, section: Section, navFrom: String,
    showHeader: Boolean, topMarginEnabled: Boolean, hasSubsectionsBar: Boolean, yOffset: Int,
    onSubsectionClicked: (ValidSectionLink) -> Unit, carouselSection: Section?, sectionLinks: List<ValidSectionLink>?,
    stateHolder: TopicSpaceView.SavedState, sourceSection: Section?, feedItem: FeedItem?
) : ItemsPage(activity, section, navFrom) {
    /** The sections whose items have loaded. */
    class Model {
        /**
         * The set is shared by every page built with the same Model. A section joins it only at a
         * rebuild that finds items, and repeated rebuilds add no duplicates.
         */
        val loadedSections: MutableSet<Section> = mutableSetOf()
    }

    /**
     * rebuild() replaces this with a copy of the section's items, so the adapter's count and
     * positions change only alongside notifyDataSetChanged.
     */
    private var items: List<FeedItem> = emptyList()
    private val list = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = ItemAdapter()
        // Room for the subsections bar above the list
        if (hasSubsectionsBar) setPadding(0, yOffset, 0, 0)
        // With clipping off, items scroll through the top padding instead of being cut off at its
        // edge.
        clipToPadding = false
    }
    private val refreshLayout = SectionRefreshLayout(activity).apply {
        addView(list)
        setColorSchemeResources(R.color.brand_accent)
        setOnRefreshListener { refresh() }
    }
    val view: View get() = refreshLayout

    fun addScrollListener(listener: RecyclerView.OnScrollListener) = list.addOnScrollListener(listener)

    fun removeScrollListener(listener: RecyclerView.OnScrollListener) = list.removeOnScrollListener(listener)

    override fun rebuild() {
        refreshLayout.isRefreshing = false
        items = getSection().items.toList()
        // A section with no items yet is not counted as loaded.
        if (items.isNotEmpty()) model.loadedSections.add(getSection())
        list.adapter?.notifyDataSetChanged()
    }

    override fun setRefreshing(refreshing: Boolean, enabled: Boolean) {
        refreshLayout.isRefreshing = refreshing
    }

    override fun reset() = list.scrollToPosition(0)

    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size
        // Videos get view type 1 and other items get type 0. onCreateViewHolder passes viewType ==
        // 1 on to createItemView, so the two kinds are recycled separately.
        override fun getItemViewType(position: Int) = if (items[position].isVideo) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = createItemView(viewType == 1).getView()
            // Each row fills the list's width and takes its own height.
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItemView(holder.itemView as SectionItemView, items[position])
            // With 10 items, binding position 8 or 9 calls loadMore(). With a single item the
            // threshold is -1, so position 0 calls it. The call repeats each time one of those
            // rows is bound again.
            if (position >= items.size - 2) loadMore()
        }
    }
}
