/*
 * Shows one section's community in a view pager with two tabs. Each group, members and experts, is
 * fetched a page at a time. Both first pages load on create, and reaching the bottom of a list
 * asks for that group's next page. The in-flight set and the next-key map, both per group, keep a
 * group from loading twice at once or past its end. All requests are held together and cleared on
 * destroy.
 */
package flipboard.gui.community

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import flipboard.R
import flipboard.activities.BaseActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

/** A section's community: members and experts in two tabs, each loaded a page at a time. */
class CommunityActivity : BaseActivity() {
    override val pageIdentifier: String = "community"
    private lateinit var sectionId: String
    private lateinit var adapter: CommentPagerAdapter
    private val loading = mutableSetOf<String>()
    // A group is in here once its first page is in; a null key then means it has ended
    private val nextPageKeys = mutableMapOf<String, String?>()
    private val requests = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a section id the activity finishes and goes no further.
        sectionId = intent.getStringExtra(EXTRA_SECTION_ID) ?: return finish()
        // A section the user lacks is built from the id alone, so it may have no title.
        val section = FlipboardManager.getInstance().getUser().getSectionById(sectionId) ?: Section(sectionId, null, null, null, null, false)
        setContentView(R.layout.community_activity)
        // The id is shown when the section has no title.
        findViewById<TextView>(R.id.community_title).text = section.title ?: sectionId
        adapter = CommentPagerAdapter(this, section)
        val pager = findViewById<ViewPager>(R.id.community_pager)
        pager.adapter = adapter
        val tabs = listOf<TextView>(findViewById(R.id.community_tab_members), findViewById(R.id.community_tab_experts))
        tabs.forEachIndexed { i, tab ->
            tab.text = adapter.getPageTitle(i)
            tab.setOnClickListener { pager.currentItem = i }
        }
        adapter.setOnMembersBottomReached { load(MEMBERS) }
        adapter.setOnExpertsBottomReached { load(EXPERTS) }
        load(MEMBERS)
        load(EXPERTS)
    }

    private fun load(group: String) {
        // A group is skipped while it is loading, or once its last page gave no next key. A group
        // not yet in the map is fetched with a null key, which asks for its first page.
        if (group in loading || nextPageKeys.containsKey(group) && nextPageKeys[group] == null) return
        loading.add(group)
        // On error the group is only removed from loading, so the next bottom-reached call retries
        // with the same key.
        requests.add(FlipboardManager.getInstance().getApiClient().getCommunity(sectionId, group, nextPageKeys[group])
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ page ->
                loading.remove(group)
                // A null key stored here marks the group as ended.
                nextPageKeys[group] = page.nextPageKey
                val items = page.items ?: emptyList()
                if (group == MEMBERS) adapter.setMembers(items) else adapter.setExperts(items)
            }, { loading.remove(group) }))
    }

    override fun onDestroy() {
        // Clearing disposes pending requests, so their callbacks don't reach the adapter after
        // destroy.
        requests.clear()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_SECTION_ID = "sid"
        private const val MEMBERS = "members"
        private const val EXPERTS = "experts"

        @JvmStatic
        fun createIntent(context: Context, sectionId: String, navFrom: String?): Intent =
            Intent(context, CommunityActivity::class.java).putExtra(EXTRA_SECTION_ID, sectionId).putExtra("flipboard_nav_from", navFrom)
    }
}
