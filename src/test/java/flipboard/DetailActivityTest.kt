/*
 * Robolectric tests of DetailActivity, run against the stub ApiServer that AppTest starts for each
 * test. Each test loads sections from the stub data and starts the activity with item, URL or
 * image extras. It then checks which page view the activity shows as content, what it starts, what
 * result it returns and what it posts to the server. Intents come from
 * UrlOpener.createDetailIntent with navFrom feed, and server posts are polled with idleUntil
 * because they arrive from other threads.
 */
package flipboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.DetailActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.app.flipping.FlipView
import flipboard.gui.RoadBlock
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.item.ImageDetailView
import flipboard.gui.item.RelatedItemsView
import flipboard.gui.item.VideoDetailView
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.SectionEventBus
import flipboard.gui.section.SectionLoadingView
import flipboard.gui.section.SectionTimeEvent
import flipboard.gui.section.item.AdItemView
import flipboard.json.JsonSerializer
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.util.MeteringHelper
import flipboard.util.UrlOpener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController

class DetailActivityTest : AppTest() {
    /** The section with all its feed pages loaded into the user. */
    private fun load(sid: String): Section {
        val user = FlipboardManager.getInstance().user
        // A section the user lacks is created and added, so getSectionById finds it later, in the
        // activity as well.
        val s = user.getSectionById(sid) ?: Section(sid, null, null, null, null, false).also { user.addSection(it) }
        SectionUpdater.update(s, false)
        idleUntil { s.hasItems() }
        // Pages in loadMore until isEndOfFeed and waits each time for the item count to grow, so
        // every item is present before an activity starts; a page that adds nothing fails
        // idleUntil after its 1000 tries.
        while (!s.isEndOfFeed) {
            val n = s.items.size
            SectionUpdater.loadMore(s)
            idleUntil { s.items.size > n }
        }
        return s
    }

    /**
     * The extras from more are applied after createDetailIntent's, so they can override them.
     */
    private fun intent(sid: String?, id: String?, more: Intent.() -> Unit = {}) =
        UrlOpener.createDetailIntent(app, id, sid, false, "feed").apply(more)

    /**
     * setup runs create, start, post-create, resume and visible, so the activity is already
     * showing when this returns.
     */
    private fun start(i: Intent): ActivityController<DetailActivity> = Robolectric.buildActivity(DetailActivity::class.java, i).setup()

    /**
     * The first child of android.R.id.content is the page view the activity set as its content.
     */
    private fun shown(a: Activity): View = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    private fun toolbarMenu(v: View) = v.findViewById<FLToolbar>(R.id.toolbar).menu

    @Test
    fun articleShowsPageMarksReadAndLeavesWithResultAndRestoresFromSavedJson() {
        val s = load("home")
        val times = ArrayList<SectionTimeEvent>()
        // Section time events are collected from before the activity starts, so the test can count
        // them at exit.
        val sub = SectionEventBus.instance.events().subscribe { times.add(it) }
        val i = intent("home", "a1") { putExtra("opened_from_briefing", true).putExtra("pages_since_last_ad", 4) }
        val c = start(i)
        val a = c.get()
        val web = shown(a) as WebDetailView
        assertEquals("https://example.com/rivers", shadowOf(web.webView).lastLoadedUrl)
        // The page-finished callback is driven by hand, and the toolbar is checked only after it.
        shadowOf(web.webView).webViewClient.onPageFinished(web.webView, "https://example.com/rivers")
        assertNotNull(toolbarMenu(web).findItem(R.id.menu_item_reply))
        // The read mark and the usage enter event are posted asynchronously, so the test polls
        // what the server has recorded.
        idleUntil { posted("/read").contains("a1") && posted("/usage").contains("\"enter\"") }

        val state = Bundle()
        // The state is saved before the overscroll finishes the activity, so it can be recreated
        // from this state later.
        c.saveInstanceState(state)
        // repeated overscroll at the page's edge closes it (opened from the briefing)
        repeat(5) { web.webView.scrollTo(0, it + 1) }
        assertTrue(a.isFinishing)
        // The result carries code 3 and hands back the pages_since_last_ad count of 4 that was
        // passed in.
        assertEquals(3, shadowOf(a).resultCode)
        assertEquals(4, shadowOf(a).resultIntent.getIntExtra("pages_since_last_ad", -1))
        // single() fails on zero or several events, so exactly one time event, for home, came from
        // this visit.
        assertEquals("home", times.single().sectionId)
        sub.dispose()
        c.pause().stop().destroy()
        // The viewed usage event is awaited only after the activity has been torn down.
        idleUntil { posted("/usage").contains("\"viewed\"") }

        // With a1 removed, recreating from the saved bundle must put the item back into the
        // section from its saved JSON, title included.
        s.removeItem(s.getItem("a1"))
        val b = Robolectric.buildActivity(DetailActivity::class.java, i).setup(state).get()
        assertTrue(shown(b) is WebDetailView)
        assertEquals("Rivers of the North", s.getItem("a1").title)
    }

    @Test
    fun imageUrlAndOpenUrlPagesAndBackGoesThroughWebHistoryFirst() {
        // A relative image URL is fetched against the server base URL, and the drawable appears
        // only once the download and decode have finished.
        val img = start(Intent(app, DetailActivity::class.java).putExtra("detail_image_url", "/images/x.png").putExtra("flipboard_nav_from", "feed")).get()
        val image = shown(img) as ImageDetailView
        idleUntil { image.drawable != null }

        // flipmag_show_html supplies the page's HTML, which reaches the WebView through
        // loadDataWithBaseURL.
        val html = start(intent(null, null) { putExtra("detail_open_url", "x").putExtra("flipmag_show_html", "<p>Hi</p>") }).get()
        assertEquals("<p>Hi</p>", shadowOf((shown(html) as WebDetailView).webView).lastLoadDataWithBaseURL.data)

        val a = start(intent(null, null) { putExtra("detail_open_url", "https://example.com/one") }).get()
        val web = shown(a) as WebDetailView
        val sw = shadowOf(web.webView)
        assertEquals("https://example.com/one", sw.lastLoadedUrl)
        sw.webViewClient.onPageFinished(web.webView, "https://example.com/one")
        // A page opened by bare URL offers flip but not reply, unlike the article page in the
        // first test.
        assertNotNull(toolbarMenu(web).findItem(R.id.menu_item_flip))
        assertNull(toolbarMenu(web).findItem(R.id.menu_item_reply))
        // With two history entries the first back steps within the page, and the second back, at
        // the start of history, finishes the activity.
        sw.pushEntryToHistory("https://example.com/one")
        sw.pushEntryToHistory("https://example.com/two")
        a.onBackPressed()
        assertFalse(a.isFinishing)
        assertEquals(1, sw.goBackInvocations)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun itemTypesGetTheirPagesAndDetailImageTapsOpenImageOrVideo() {
        val s = load("home")
        val img = start(intent("home", "i1")).get()
        assertTrue(shown(img) is ImageDetailView)
        // The tapped view's tag carries the item, and an image item opens another detail page for
        // result with request code 101 and the item's id.
        img.onDetailImageClicked(View(img).apply { tag = s.getItem("i1") })
        val detail = shadowOf(img).nextStartedActivityForResult
        assertEquals(101, detail.requestCode)
        assertEquals("i1", detail.intent.getStringExtra("extra_current_item"))

        val vid = start(intent("home", "v1")).get()
        val video = shown(vid) as VideoDetailView
        // The play button and a detail image tap both start a view intent on the video URL from
        // the stub data.
        video.findViewById<View>(R.id.video_detail_play).performClick()
        assertEquals("https://example.com/v1.mp4", shadowOf(vid).nextStartedActivity.dataString)
        vid.onDetailImageClicked(View(vid).apply { tag = s.getItem("v1") })
        assertEquals("https://example.com/v1.mp4", shadowOf(vid).nextStartedActivity.dataString)

        val amp = start(intent("home", "amp1")).get()
        // The amp1 item's page loads the URL under /amp/ from the stub data.
        assertEquals("https://example.com/amp/trains", shadowOf((shown(amp) as WebDetailView).webView).lastLoadedUrl)

        // an album found once its section loads opens as an image page of its first image
        val album = start(intent("topic/photo", "al2") { putExtra("section_fetch_new", true) }).get()
        // The album activity finishes itself after starting the image page, so the test waits for
        // that before replaying the captured intent.
        idleUntil { album.isFinishing }
        val next = shadowOf(album).nextStartedActivity
        assertEquals("/images/al2.png", next.getStringExtra("detail_image_url"))
        assertTrue(shown(start(next).get()) is ImageDetailView)
    }

    @Test
    fun fetchNewShowsLoadingThenItemOrEmptyAndNothingToShowOrDisabledAccountFinishes() {
        // With section_fetch_new the activity fetches topic/science itself, so the web page
        // appears only after that fetch.
        val a = start(intent("topic/science", "s1") { putExtra("section_fetch_new", true) }).get()
        idleUntil { shown(a) is WebDetailView }
        val web = shown(a) as WebDetailView
        assertEquals("https://example.com/s1", shadowOf(web.webView).lastLoadedUrl)
        // s1's link is only its article's URL: the toolbar flips that
        shadowOf(web.webView).webViewClient.onPageFinished(web.webView, "https://example.com/s1")
        assertTrue(toolbarMenu(web).performIdentifierAction(R.id.menu_item_flip, 0))
        // The flip post carries the article URL.
        idleUntil { posted("/flip").contains("https://example.com/s1") }

        val none = start(intent("topic/none", "x") { putExtra("section_fetch_new", true) }).get()
        // A section with no items keeps the loading view, whose second child shows the empty text,
        // and the activity stays open.
        val loading = shown(none) as SectionLoadingView
        val empty = app.getString(R.string.detail_section_empty)
        idleUntil { (loading.getChildAt(1) as android.widget.TextView).text.toString() == empty }
        assertFalse(none.isFinishing)

        load("home")
        // Both an id missing from the loaded section and an intent with no extras finish the
        // activity at once.
        assertTrue(start(intent("home", "missing")).get().isFinishing)
        assertTrue(start(Intent(app, DetailActivity::class.java)).get().isFinishing)

        // a disabled account: the state the app loaded from /config, set by the test itself
        FlipboardManager.AccountStatus::class.java.getDeclaredField("state").apply { isAccessible = true }
            .set(FlipboardManager.getInstance().accountStatus, "disabled")
        // Once the account is marked disabled, even a valid item finishes at start, and a toast
        // shows the disabled message.
        assertTrue(start(intent("home", "a1")).get().isFinishing)
        assertEquals(app.getString(R.string.account_disabled_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun meteredItemPastTheMeterShowsRoadBlockWhoseButtonsLeadOn() {
        load("nyt")
        // Three other nytimes articles are recorded as viewed, so n1, which is not yet counted,
        // stays readable only if the meter limit exceeds three.
        for (id in listOf("x1", "x2", "x3")) {
            val other = JsonSerializer.fromJson("{\"type\":\"post\",\"id\":\"$id\",\"contentService\":\"nytimes\",\"meteringEnabled\":true}", FeedItem::class.java)
            MeteringHelper.recordItemView(null, other)
        }
        val a = start(intent("nyt", "n1")).get()
        // Past the meter the page is a RoadBlock showing the service's name.
        val block = shown(a) as RoadBlock
        assertEquals("The Times", block.findViewById<TextView>(R.id.road_block_logo).text.toString())
        block.findViewById<View>(R.id.road_block_subscribe).performClick()
        // Subscribe opens the subscription page in a browser and leaves the road block open.
        assertEquals("https://times.example.com/subscribe", shadowOf(a).nextStartedActivity.dataString)
        assertFalse(a.isFinishing)
        block.findViewById<View>(R.id.road_block_sign_in).performClick()
        // Sign-in starts ServiceLoginActivity for nytimes without the subscribe extra, and it
        // finishes this activity.
        val login = shadowOf(a).nextStartedActivity
        assertEquals(ServiceLoginActivity::class.java.name, login.component!!.className)
        assertEquals("nytimes", login.getStringExtra("service"))
        assertFalse(login.hasExtra("subscribe"))
        assertTrue(a.isFinishing)
        // the sign-in screen names the service as /config does, else by its id
        val text = { i: Intent -> (Robolectric.buildActivity(ServiceLoginActivity::class.java, i).setup().get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString() }
        assertTrue(text(login).startsWith(a.getString(R.string.start_sign_in_title, "The Times")))
        // A copy of the login intent with service set to ledger checks the fallback to the service
        // id.
        assertTrue(text(Intent(login).putExtra("service", "ledger")).startsWith(a.getString(R.string.start_sign_in_title, "ledger")))
    }

    @Test
    fun flipmagShowsPagesInsertsAdCountsFlipsAppendsRelatedAndClosesOnPullUp() {
        load("home")
        val c = start(intent("home", "fm1") { putExtra("opened_from_briefing", true) })
        val a = c.get()
        val outer = shown(a) as FlipView
        val mag = outer.getViewAt(0) as FlipmagDetailView
        // The magazine pages and the related page arrive asynchronously, so both counts are
        // polled.
        idleUntil { mag.pageCount == 3 && outer.getNumberOfPages() == 2 }
        assertTrue(outer.getViewAt(1) is RelatedItemsView)
        val inner = mag.getChildAt(0) as FlipView
        // the cover page's image opens its image detail
        (inner.getViewAt(0) as ViewGroup).getChildAt(0).performClick()
        // The request code is 101, the same as for image items in the item-types test.
        val cover = shadowOf(a).nextStartedActivityForResult
        assertEquals(101, cover.requestCode)
        assertTrue(shown(start(cover.intent).get()) is ImageDetailView)
        // a second ad refresh (onCreate's and onResume's run at once) counts the page shown once
        DetailActivity::class.java.getDeclaredMethod("refreshAds", Int::class.java, Boolean::class.java).apply { isAccessible = true }.invoke(a, 0, true)
        val ads = DetailActivity::class.java.getDeclaredField("adLoader").apply { isAccessible = true }.get(a) as AdManager
        // A count of 1, not 2, shows that the repeated refresh did not count the same page twice.
        assertEquals(1, ads.pagesSinceLastAd)
        // the first ad (no picture) is handed out for page 1 and not shown: the next ad still follows
        idleUntil { ads.pendingVideoAd != null }
        // Draining the main looper lets the pending ad's handling settle before the flip.
        shadowOf(Looper.getMainLooper()).idle()
        inner.flipTo(1)
        // native ad after min_pages_before_shown (2) pages: on the page after the current one
        idleUntil { mag.pageCount == 4 }
        // The ad lands at index 2, right after the current page 1.
        assertTrue(inner.getViewAt(2) is AdItemView)
        // On the last page, index 3 with the ad counted in, a 300 px upward drag from y 400 to 100
        // closes the activity.
        inner.flipTo(3)
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 400f, 0))
        a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100f, 100f, 0))
        assertTrue(a.isFinishing)
        // The flip to the related page is counted before teardown reports the total.
        outer.flipTo(1)
        shadowOf(Looper.getMainLooper()).idle()
        c.pause().stop().destroy()
        // flips: the opening page, two magazine flips and the flip to the related page
        idleUntil { posted("/usage").contains("\"flips\":4") }
    }

    /**
     * The sw600dp qualifier gives a screen at least 600dp wide, so the tablet pinch handling
     * applies.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletPinchInClosesFlipmagPinchOutDoesNot() {
        load("home")
        val a = start(intent("home", "fm1")).get()
        val page = (shown(a) as ViewGroup).getChildAt(0)
        // fingers 0 and d px apart: down, second finger at 400, move to w, second finger up, up
        fun pinch(w: Float) = listOf(0 to 0f, 261 to 400f, 2 to w, 262 to w, 1 to 0f).forEach { (act, d) ->
            val n = if (d > 0) 2 else 1
            val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            // The second pointer sits d px to the right of the first at x 100, so the gap between
            // the fingers is exactly d.
            val coords = Array(n) { MotionEvent.PointerCoords().apply { x = 100f + it * d; y = 300f } }
            a.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, n, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        }
        // Spreading from 400 to 500 px is a pinch out, so the page keeps scale 1 and the activity
        // stays open.
        pinch(500f)
        assertEquals(1f, page.scaleX)
        assertFalse(a.isFinishing)
        // Closing from 400 to 300 px scales the page to 300/400 = 0.75 and finishes the activity.
        pinch(300f)
        assertEquals(0.75f, page.scaleX)
        assertTrue(a.isFinishing)
    }
}
