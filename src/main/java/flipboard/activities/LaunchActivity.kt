/*
 * Entry screen that branches on the "first_run_done" preference: it shows either the first-run
 * pager or the home section. The first run loads the first-launch config and binds a pager whose
 * tiles toggle selected sections. Done follows each selection in turn, then sets the preference
 * and shows home. If the config fails to load, home is shown without setting the preference, so
 * the first run appears again next launch. onDestroy disposes pending subscriptions and tears down
 * the home view.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import core.topic.TopicSpaceSectionPage
import flipboard.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.firstrun.FirstRunPagerAdapter
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FeedSectionLink
import flipboard.model.ValidSectionLink
import flipboard.service.AppManager
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs
import flipboard.space.TopicSpaceView
import flipboard.util.Logger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable

/** The first run (intro, then the categories to follow) until it is done, then the home section. */
class LaunchActivity : BaseActivity() {
    override val pageIdentifier = "launch"
    private val disposables = CompositeDisposable()
    /**
     * Kept so onDestroy can tear the view down.
     */
    private var home: TopicSpaceView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Swipe-back is off on this screen.
        swipeGestureEnabled = false
        if (SharedPrefs.getDefault().getBoolean("first_run_done", false)) showHome() else showFirstRun()
    }

    private fun showFirstRun() {
        val pager = ViewPager(this)
        // The pager gets a unique id so Android can save and restore its state.
        pager.id = View.generateViewId()
        setContentView(pager)
        disposables.add(FlipboardManager.getInstance().getFirstLaunchConfig()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bindFirstRun(pager, it) }, {
                    // no categories: home stays usable
                    Logger.main.error(it)
                    // The preference stays unset in this path.
                    showHome()
                }))
    }

    private fun bindFirstRun(pager: ViewPager, config: ConfigFirstLaunch) {
        // This collection from AppManager is changed in place by tile taps.
        val selected = AppManager.instance.getSelectedFirstRunSections()
        // Declared before the listeners that use it. They can only fire after the assignment
        // below.
        lateinit var adapter: FirstRunPagerAdapter
        val login = View.OnClickListener {
            startActivity(Intent(this, ServiceLoginActivity::class.java).putExtra("service", "flipboard").putExtra("extra_nav_from", "firstlaunch"))
        }
        val done = View.OnClickListener {
            // Disabling Done stops a second tap from starting another follow run.
            adapter.setDoneEnabled(false)
            // A copy is passed, so later tile taps do not change the list being followed.
            follow(selected.toList())
        }
        val tile = View.OnClickListener { v ->
            val link = v.tag as FeedSectionLink
            // remove() returns false when the link was absent, and then it is added instead. The
            // tile's tag must be a FeedSectionLink.
            if (!selected.remove(link)) selected.add(link)
            v.isSelected = link in selected
            adapter.setDoneEnabled(selected.isNotEmpty())
        }
        // The last listener moves the pager to its second page.
        adapter = FirstRunPagerAdapter(this, config, login, done, tile, View.OnClickListener { pager.currentItem = 1 })
        // Done starts enabled only if selections already exist.
        adapter.setDoneEnabled(selected.isNotEmpty())
        pager.adapter = adapter
    }

    /** Follows the sections through the server one by one (a failed one is skipped), then home. */
    private fun follow(sections: List<FeedSectionLink>) {
        val user = FlipboardManager.getInstance().getUser()
        // concatMap sends one follow request at a time, in order. A failed request turns into
        // false, so the chain continues. An empty list completes at once, which still marks the
        // first run done and shows home.
        disposables.add(Observable.fromIterable(sections)
                .concatMap { user.follow(it.remoteid, true).onErrorReturnItem(false) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, { Logger.main.error(it) }, {
                    // This runs only after every follow attempt has finished.
                    SharedPrefs.getDefault().edit().putBoolean("first_run_done", true).apply()
                    showHome()
                }))
    }

    private fun showHome() {
        setContentView(R.layout.launch_home)
        val navFrom = intent.getStringExtra(NAV_FROM) ?: "launch"
        val user = FlipboardManager.getInstance().getUser()
        // The home section is looked up through a link with the id "home".
        val section = user.getSectionByLink(ValidSectionLink("home", null))
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        // FLToolbar's own listener opens search (openSearch) and settings for these ids
        toolbar.addMenuItem(R.id.menu_search, getString(R.string.start_search)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        toolbar.addMenuItem(R.id.menu_settings, getString(R.string.start_settings))
        toolbar.addCommunityView(section, navFrom)
        val view = TopicSpaceView(activity = this, model = TopicSpaceSectionPage.Model(), section = section, navFrom = navFrom,
                showHeader = true, topMarginEnabled = false, refreshStart = 0, showPageOnLoad = true)
        view.onCreate(null)
        // The home view fills the container.
        findViewById<ViewGroup>(R.id.launch_home_container).addView(view.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        home = view
    }

    override fun onDestroy() {
        // Disposing here stops pending config or follow results from calling back into a destroyed
        // screen.
        disposables.clear()
        home?.onDestroy()
        super.onDestroy()
    }

    companion object {
        private const val NAV_FROM = "flipboard_nav_from"

        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent = Intent(context, LaunchActivity::class.java).putExtra(NAV_FROM, navFrom)
    }
}
