/*
 * Shows two pages of commentary in a ViewPager, with members at position 0 and experts at every
 * other position. Each page is a vertical RecyclerView backed by its own CommentaryAdapter. Both
 * lists are built once, with the adapter, and pages are only added to or detached from the
 * container, so rows already loaded stay in their adapters across page changes. Callers feed each
 * list through setMembers and setExperts, and register bottom-reached callbacks to load the next
 * batch.
 */
package flipboard.gui.community

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.viewpager.widget.PagerAdapter

import flipboard.activities.BaseActivity
import flipboard.model.Commentary
import flipboard.service.Section

import core.R

class CommentPagerAdapter(private val activity: BaseActivity, private val section: Section) : PagerAdapter() {

    /**
     * The tab string sets the row accent color inside CommentaryAdapter, where only "experts" gets
     * the expert accent.
     */
    private val membersAdapter = CommentaryAdapter(activity, "members", section)
    private val expertsAdapter = CommentaryAdapter(activity, "experts", section)
    private val membersView: RecyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = membersAdapter
    }
    private val expertsView: RecyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = expertsAdapter
    }

    override fun getCount(): Int = 2

    /**
     * instantiateItem returns the RecyclerView itself as the page key, so a page matches only its
     * own view.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view == item

    /**
     * This only detaches the view; the RecyclerView stays in its field and instantiateItem adds it
     * back.
     */
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            // Any position other than 0 falls to the experts title, matching instantiateItem.
            0 -> activity.resources.getString(R.string.community_group_all_members)
            else -> activity.resources.getString(R.string.community_group_experts)
        }
    }

    /**
     * This appends rather than replaces, so each batch of results grows the list.
     */
    fun setExperts(experts: List<Commentary>) {
        expertsAdapter.appendCommentaries(experts)
    }

    fun setMembers(members:List<Commentary>) {
        membersAdapter.appendCommentaries(members)
    }

    /**
     * The callback runs whenever the last expert row is bound.
     */
    fun setOnExpertsBottomReached(onExpertsBottomReached: () -> Unit) {
        expertsAdapter.setOnBottomReachedListener(onExpertsBottomReached)
    }

    fun setOnMembersBottomReached(onMembersBottomReached: () -> Unit) {
        membersAdapter.setOnBottomReachedListener(onMembersBottomReached)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item: RecyclerView = when (position) {
            0 -> membersView
            else -> expertsView
        }
        container.addView(item)
        return item
    }
}
