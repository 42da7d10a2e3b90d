/*
 * Checks FLToolbar. It covers how XML attributes set the title, up view, divider and busy view,
 * and which menu items an item detail shows for different intent flags. It also checks what each
 * action posts or starts, the toolbar of a plain web detail, and the community header, search,
 * settings, up and ad debug actions. The detail helper loads home, opens DetailActivity with the
 * given intent and fires page-finished by hand before the menu is read. Menus are compared by
 * resource entry names with the menu_item_ prefix removed, in menu order.
 */
package flipboard

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import flipboard.activities.DetailActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.SharedPrefs
import flipboard.util.UrlOpener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ToolbarTest : AppTest() {
    /**
     * Looked up on each access, so it follows the current user.
     */
    private val home get() = FlipboardManager.getInstance().user.getSectionById("home")

    /** DetailActivity opened as the feed opens an item, its web page loaded; returns its toolbar. */
    private fun detail(intent: Intent): FLToolbar {
        // Home must have items before DetailActivity opens, since the intent names an item of
        // home.
        SectionUpdater.update(home, false)
        idleUntil { home.hasItems() }
        val a = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        idleUntil { a.findViewById<WebView>(R.id.web_detail_web_view) != null }
        val web = a.findViewById<WebView>(R.id.web_detail_web_view)
        // No real load happens; the client callback gets the view's url, or about:blank when none
        // is set.
        shadowOf(web).webViewClient.onPageFinished(web, web.url ?: "about:blank")
        return a.findViewById(R.id.toolbar)
    }

    private fun sectionPage() = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(app, "home", null)).setup().get()

    /**
     * Builds the detail intent the way the feed does, with nav source feed, and turns each named
     * flag into a boolean extra set to true.
     */
    private fun item(id: String, vararg flags: String) = detail(UrlOpener.createDetailIntent(app, id, "home", false, "feed").apply { flags.forEach { putExtra(it, true) } })

    /**
     * Only visible items count, in menu order, so the list matches what a user would see.
     */
    private fun FLToolbar.ids() = (0 until menu.size()).filter { menu.getItem(it).isVisible }.map { resources.getResourceEntryName(menu.getItem(it).itemId).removePrefix("menu_item_") }

    /**
     * performIdentifierAction returns false when nothing handles the id, so tapping a missing
     * action fails the test.
     */
    private fun FLToolbar.tap(id: Int) = assertTrue(menu.performIdentifierAction(id, 0))

    /**
     * The toolbar's context may be wrapped, so baseContext is unwrapped until an Activity is
     * reached; first throws if none is found.
     */
    private fun FLToolbar.activity() = generateSequence(context) { (it as? android.content.ContextWrapper)?.baseContext }.first { it is Activity } as Activity

    /**
     * Reads the intent started by the toolbar's own activity, which for item detail is the one
     * built inside detail, not one the test holds.
     */
    private fun started(t: FLToolbar) = shadowOf(t.activity()).nextStartedActivity

    /**
     * Exactly one direct child must match, or single throws.
     */
    private fun FLToolbar.child(f: (View) -> Boolean) = (0 until childCount).map { getChildAt(it) }.single(f)

    @Test
    fun xmlAttributesShowTitleUpViewDividerAndBusyView() {
        val a = sectionPage()
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.title, "Tech").addAttribute(R.attr.upEnabled, "true")
                .addAttribute(R.attr.showUpButton, "true").addAttribute(R.attr.inverted, "true").addAttribute(R.attr.actions, "title|busy")
                .addAttribute(R.attr.dividerEnabled, "true").addAttribute(R.attr.dividerColor, "#FF00FF00").addAttribute(R.attr.dividerInset, "10px")
                .addAttribute(android.R.attr.minHeight, "56px").build()
        val t = FLToolbar(a, attrs)
        assertEquals("Tech", t.title)
        // -1 is 0xFFFFFFFF, opaque white, the colour expected for the inverted title.
        assertEquals(-1, (t.getTitleView() as TextView).currentTextColor)
        assertTrue(t.navigationIcon != null)
        val back = t.findViewById<TextView>(R.id.toolbar_up_text)
        assertEquals("Back to " + a.getString(R.string.app_name), back.text.toString())
        back.performClick()
        // The back label reads "Back to" plus the app name, and clicking it starts LaunchActivity.
        assertEquals(LaunchActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // The busy view's width is the 56 px minimum height less the content inset on both sides.
        assertEquals(56 - 2 * t.contentInsetStart, t.getLoadingIndicator()!!.layoutParams.width)
        // Laid out at 300 by 56, the divider runs from the 10 px inset to 290 along the bottom
        // pixel row (55 to 56) in the given green.
        assertEquals(listOf(10f, 55f, 290f, 56f, 0xFF00FF00.toInt()), t.divider())
        // a divider with no colour of its own takes the theme's
        val plain = FLToolbar(a, Robolectric.buildAttributeSet().addAttribute(R.attr.dividerEnabled, "true").build())
        assertEquals(app.getColor(R.color.toolbar_divider), plain.divider()[4])
    }

    /** The last rectangle drawn (the divider) with its paint colour. */
    private fun FLToolbar.divider(): List<Any> {
        // Every drawRect is recorded; the divider is taken as the last one.
        val rects = ArrayList<List<Any>>()
        // The layout is fixed here at 300 by 56, so the coordinates do not depend on how the
        // toolbar measured itself.
        layout(0, 0, 300, 56)
        draw(object : Canvas() {
            override fun drawRect(l: Float, top: Float, r: Float, b: Float, p: Paint) { rects.add(listOf(l, top, r, b, p.color)) }
        })
        return rects.last()
    }

    @Test
    fun itemMenuFollowsRulesAndActs() {
        val t = item("a1", "extra_overlay")
        // The full visible set, in order, for a1 opened with extra_overlay.
        val all = listOf("like", "share", "reply", "reader_mode", "share_link", "flip", "extra", "view_on_web", "mute", "hide", "mark_unread")
        assertEquals(all, t.ids())
        val a1 = home.getItem("a1")
        // The first tap likes the item and shows the filled icon, and the second unlikes it and
        // shows the outline icon; each waits for the model before checking.
        for ((liked, icon) in listOf(true to R.drawable.toolbar_ic_liked, false to R.drawable.toolbar_ic_like)) {
            t.tap(R.id.menu_item_like)
            idleUntil { a1.isLiked == liked }
            assertEquals(icon, shadowOf(t.menu.findItem(R.id.menu_item_like).icon).createdFromResId)
        }
        t.tap(R.id.menu_item_mark_unread)
        idleUntil { posted("/unread").contains("a1") }
        t.tap(R.id.menu_item_flip)
        // The flip request body must carry the item's URL as a quoted JSON string.
        idleUntil { posted("/flip").contains("\"https://example.com/rivers\"") }
        t.tap(R.id.menu_item_view_on_web)
        // View on web opens the source URL with from=feed appended, matching the nav source given
        // to createDetailIntent.
        assertEquals("https://example.com/rivers?from=feed", started(t).dataString)
        t.tap(R.id.menu_item_share)
        // Share wraps the send intent in a chooser, so the text is read from the EXTRA_INTENT
        // inside it.
        assertTrue(started(t).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Rivers"))
        t.tap(R.id.menu_item_reply)
        assertEquals("Re: Rivers of the North", started(t).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_SUBJECT))
        // from the briefing: the back label drops like, no hide action drops hide and mute
        assertEquals(all - listOf("like", "mute", "hide"), item("a1", "opened_from_briefing").ids())
        // p1 (second page): no reply, no URL to share, flip, open or view; read when shown but cannot be unread
        while (home.getItem("p1") == null) home.items.size.let { n -> SectionUpdater.loadMore(home); idleUntil { home.items.size > n } }
        assertEquals(listOf("like", "share", "reader_mode", "mute", "hide"), item("p1", "extra_overlay").ids())
    }

    @Test
    fun webDetailMenuFlipsAndSharesCurrentUrl() {
        val a = sectionPage()
        // Opening a plain URL starts a web detail whose menu is just flip and share link.
        UrlOpener.open(a, home, "https://example.com/x", "feed")
        val t = detail(shadowOf(a).nextStartedActivity)
        assertEquals(listOf("flip", "share_link"), t.ids())
        t.tap(R.id.menu_item_flip)
        idleUntil { posted("/flip").contains("https://example.com/x") }
        t.tap(R.id.menu_item_share_link)
        // Share link sends exactly the current URL as the text.
        assertEquals("https://example.com/x", started(t).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun communityHeaderSectionButtonTitleViewDebugAndBaseMenus() {
        SharedPrefs.getDefault().edit().putBoolean("first_run_done", true).commit()
        // the settings switch the ad debug menu on (the list: server address, alternate first run, debug menu)
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java).setup().get()
        (settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        // home is built before /user has named it (its first load, held here, brings the title): the header shows it once known
        val user = FlipboardManager.getInstance().user
        // Home is swapped for an untitled Section with the same id before LaunchActivity is built.
        user.sections.removeIf { it.sectionId == "home" }
        val untitled = Section("home", null, null, null, null, false).also { user.addSection(it) }
        // Setup runs inside synchronized(untitled), so any code that locks the same section object
        // waits until the activity is built.
        val a = synchronized(untitled) { Robolectric.buildActivity(LaunchActivity::class.java).setup().get() }
        val t = a.findViewById<FLToolbar>(R.id.toolbar)
        // The header is the one direct child TextView whose text ends in Community.
        val header = t.child { (it as? TextView)?.text?.endsWith("Community") == true } as TextView
        // Once the name is known, the header reads the section title and Community on two lines.
        idleUntil { header.text.toString() == "For You\nCommunity" }
        header.performClick()
        assertEquals("flipboard.gui.community.CommunityActivity", started(t).component!!.className)
        // Replacing the title view with the up layout makes getTitleView return that layout's
        // toolbar_up_text.
        t.setCustomTitleView(R.layout.toolbar_up_view)
        assertEquals(R.id.toolbar_up_text, t.getTitleView()!!.id)
        t.tap(R.id.menu_search)
        assertEquals("flipboard.gui.search.SearchPhoneActivity", started(t).component!!.className)
        t.tap(R.id.menu_settings)
        assertEquals("flipboard.preference.FLPreferenceActivity", started(t).component!!.className)
        // A menu item with android.R.id.home acts as up, and tapping it finishes the activity.
        t.addMenuItem(android.R.id.home, "up")
        t.tap(android.R.id.home)
        assertTrue(a.isFinishing)

        // With extra_launched_by_sstream, the detail shows a section button titled with home's
        // name, and the ad debug item switched on in settings above.
        val d = item("a1", "extra_launched_by_sstream")
        // a second page load (a link followed) adds no second section button
        val web = d.activity().findViewById<WebView>(R.id.web_detail_web_view)
        shadowOf(web).webViewClient.onPageFinished(web, "https://example.com/next")
        d.tap(R.id.menu_dfp_debug)
        // The debug dialog names the ad unit for home.
        assertEquals("Ad unit: /flip/home", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The section button opens SectionActivity and finishes the detail activity.
        d.child { it is android.widget.Button && it.text == "For You" }.performClick()
        assertEquals(SectionActivity::class.java.name, started(d).component!!.className)
        assertTrue(d.activity().isFinishing)
    }
}
