/*
 * Renders the app's pages under Robolectric and checks them through the shown view tree. It covers
 * the phone home and topic screens with their flip pages and pull-to-refresh, the tablet topic bar
 * and list, single storyboard and video cards, the community screen with its member list and title
 * decoration, and search. The helpers texts, views and all walk a hierarchy; refreshes fires a
 * SwipeRefreshLayout as a pull would; section and bound build SectionActivity screens; opened
 * takes the last intent an activity started. Robolectric's nextStartedActivity removes what it
 * returns, so each click is read with exactly one opened call.
 */
package flipboard

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import core.topic.TopicSpaceSectionPage
import flipboard.activities.DetailActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.FollowButton
import flipboard.gui.community.CommunityActivity
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.ItemClickHandler
import flipboard.gui.section.item.SectionItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.json.JsonSerializer
import flipboard.model.FeedItem
import flipboard.service.SectionUpdater
import flipboard.activities.SectionActivity
import flipboard.app.flipping.BaseFlipView
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.space.TopicSpaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu

class PagesTest : AppTest() {
    /**
     * Only TextViews that are shown count, so hidden tabs or rows add nothing. Children are
     * visited in index order, so the texts follow the view order.
     */
    fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.isShown }?.text?.toString())

    /**
     * Starts with the root itself, then lists every descendant depth first.
     */
    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * reified lets the type filter run without passing a Class object.
     */
    inline fun <reified T : View> all(v: View): List<T> = views(v).filterIsInstance<T>()

    fun refreshes(v: View) {
        // Exactly one shown SwipeRefreshLayout must exist, or single throws, so a hidden page is
        // never the one refreshed.
        val layout = all<SwipeRefreshLayout>(v).single { it.isShown }
        layout.isRefreshing = true
        // The OnRefreshListener is private in SwipeRefreshLayout and setting isRefreshing does not
        // call it, so it is read by reflection and called directly. The test then waits for the
        // page to clear isRefreshing.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(layout).let { it as SwipeRefreshLayout.OnRefreshListener }.onRefresh()
        idleUntil { !layout.isRefreshing }
    }

    /**
     * Builds and starts a SectionActivity for a section id, using the same intent the app creates.
     */
    fun section(id: String) = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(app, id, null)).setup().get()

    @Test
    fun phoneSectionScreens() {
        // Marks the first run done, so LaunchActivity goes to home instead of the category picker.
        SharedPrefs.getDefault().edit().putBoolean("first_run_done", true).commit()
        val home = Robolectric.buildActivity(LaunchActivity::class.java).setup().get().window.decorView
        // "home" has tabs: its first subsection is shown with no bar, the links go to the page
        idleUntil { "Chips get smaller" in texts(home) }
        assertEquals(View.GONE, home.findViewById<View>(R.id.topic_space_subsections_bar).visibility)
        // Tapping the Science link is expected to switch the shown page, so the test waits for a
        // story from that section.
        all<TextView>(home).first { it.isShown && it.text == "Science" }.performClick()
        idleUntil { "Rivers under ice" in texts(home) }

        val tech = section("topic/tech").window.decorView
        idleUntil { "Phones that last" in texts(tech) }
        assertEquals(View.GONE, tech.findViewById<View>(R.id.topic_space_subsections_bar).visibility)
        // The topic starts with two pages; flipping to the second is expected to load more, so a
        // third page appears.
        val flip = all<BaseFlipView>(tech).single()
        assertEquals(2, flip.getNumberOfPages())
        flip.flipTo(1)
        idleUntil { flip.getNumberOfPages() == 3 }
        flip.flipTo(2)
        assertTrue("Solar roofs" in texts(tech))
        refreshes(tech)
        // after the refresh the pages hold the section's items, none of those it dropped
        val techItems = FlipboardManager.getInstance().user.getSectionById("topic/tech")!!.items
        // The identity check (===) requires each card to hold one of the item objects the section
        // now has, so a card still bound to a dropped item fails it.
        idleUntil { all<StoryboardItemView>(tech).all { card -> techItems.any { it === card.getItem() } } }

        // an album card opens its image, a storyboard card the section it stands for; a hidden card goes
        val photo = section("topic/photo")
        val cards = { all<StoryboardItemView>(photo.window.decorView) }
        // cards is a lambda, so each call walks the tree again and sees rebinding; both cards must
        // exist before indexing into the list.
        idleUntil { cards().size == 2 }
        cards()[0].performClick()
        assertEquals("/images/al2.png", opened(photo).getStringExtra("detail_image_url"))
        cards()[1].performClick()
        assertEquals("storyboard/photo", opened(photo).getStringExtra("sid"))
        val photos = FlipboardManager.getInstance().user.getSectionById("topic/photo")!!
        // Hiding sb2 is expected to leave only the album card on the page.
        ItemClickHandler.hideItem(photo, photos.getItem("sb2"), photos, "test")
        idleUntil { cards().map { it.getItem().id } == listOf("al2") }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletBarWithTopMargin() {
        // With the sw600dp qualifier the page is laid out for a tablet width, and it is expected
        // to show the subsections bar and a RecyclerView list.
        val activity = section("topic/science")
        val view = TopicSpaceView(activity, TopicSpaceSectionPage.Model(), FlipboardManager.getInstance().user.getSectionById("home")!!,
            "test", showHeader = false, topMarginEnabled = true, refreshStart = 0, showPageOnLoad = true)
        // The hand-built view replaces whatever the activity had put in section_container, and
        // onCreate runs only after its content view is attached.
        activity.findViewById<ViewGroup>(R.id.section_container).apply { removeAllViews() }.addView(view.getContentView())
        view.onCreate(null)
        val root = view.getContentView()
        val bar = root.findViewById<TopicSpaceSubsectionsBar>(R.id.topic_space_subsections_bar)
        // The bar is expected to hold two subsection tabs once the first subsection's items are
        // shown.
        idleUntil { bar.childCount == 2 && "Chips get smaller" in texts(root) }
        val list = all<RecyclerView>(root).single()
        // Scrolling toward the end is expected to load more, taking the adapter to 4 rows.
        list.scrollToPosition(2)
        idleUntil { list.adapter!!.itemCount == 4 }
        assertEquals(View.VISIBLE, bar.visibility)
        refreshes(root)
        // Tapping the second tab switches subsections, and the list must still be there
        // afterwards.
        bar.getChildAt(1).performClick()
        idleUntil { "Rivers under ice" in texts(root) }
        assertTrue(all<RecyclerView>(root).isNotEmpty())
    }

    // A home item bound to a card the way the pages bind them, in a SectionActivity
    fun bound(id: String, make: (SectionActivity) -> SectionItemView): Pair<SectionActivity, View> {
        val a = section("home")
        val home = FlipboardManager.getInstance().user.getSectionById("home")!!
        // The test waits for the first page of home, then loads more pages one at a time until the
        // wanted id is present. Each round waits for the item count to grow, so the loop only ends
        // once the id is found.
        idleUntil { home.items.size >= 3 }
        while (home.getItem(id) == null) home.items.size.let { n -> SectionUpdater.loadMore(home); idleUntil { home.items.size > n } }
        // The card is bound before getView and added at index 0 of the section container, so it is
        // attached and laid out with the activity.
        val v = make(a).apply { bind(home, home.getItem(id)) }.getView()
        a.findViewById<ViewGroup>(R.id.section_container).addView(v, 0)
        return a to v
    }

    fun opened(a: Activity) = shadowOf(a).nextStartedActivity

    @Test
    fun storyboardCards() {
        val (a, card) = bound("sc1") { StoryboardItemView(it) }
        val bg = card.findViewById<View>(R.id.storyboard_item_content_background)
        // The layout starts on the fallback colour; the palette of the tile image replaces it
        val fallback = app.getColor(R.color.storyboard_palette_fallback)
        // The palette is worked out asynchronously; the wait ends once the background differs from
        // the fallback colour.
        idleUntil { (bg.background as ColorDrawable).color != fallback }
        // For this plain storyboard the palette colour is not white, unlike the sponsored card
        // below.
        assertNotEquals(Color.WHITE, (bg.background as ColorDrawable).color)
        assertTrue(texts(card).containsAll(listOf("Science", "2 stories", "Article")))
        card.findViewById<View>(R.id.publisher_detail_container).performClick()
        assertEquals("topic/science", opened(a).getStringExtra("sid"))

        // sb1 is sponsored by a brand. It is expected to show the brand and "Presented by" instead
        // of a story count, on a white background with a non-white title.
        val (b, sponsored) = bound("sb1") { StoryboardItemView(it) }
        val sbg = sponsored.findViewById<View>(R.id.storyboard_item_content_background)
        idleUntil { (sbg.background as ColorDrawable).color != fallback }
        assertEquals(Color.WHITE, (sbg.background as ColorDrawable).color)
        assertTrue(texts(sponsored).containsAll(listOf("Acme picks", "Acme", "Presented by")))
        assertNotEquals(Color.WHITE, sponsored.findViewById<TextView>(R.id.storyboard_item_title).currentTextColor)
        assertTrue(texts(sponsored).none { it.endsWith("stories") })
        sponsored.findViewById<View>(R.id.publisher_detail_container).performClick()
        assertEquals("storyboard/acme", opened(b).getStringExtra("sid"))
        // the card reused for a brand without a logo, then a plain storyboard, then sb1 again shows sb1's header and logo
        val home = FlipboardManager.getInstance().user.getSectionById("home")!!
        (sponsored as StoryboardItemView).bind(home, JsonSerializer.fromJson("""{"type":"storyboard","id":"sb9","sponsoredByBrand":true,"sponsoredBy":"Plain"}""", FeedItem::class.java))
        sponsored.bind(home, home.getItem("sc1"))
        sponsored.bind(home, home.getItem("sb1"))
        assertTrue(sponsored.findViewById<View>(R.id.sponsored_gateway_header_image).isShown)
    }

    @Test
    fun videoCard() {
        // The play icon opens the video URL itself as the intent data, and the overflow menu is
        // expected to hold two entries.
        val (a, v) = bound("v1") { VideoItemView(it) }
        // SDK 35 formats 125 s as "02:05" (the file comment says "2:05")
        assertTrue(texts(v).containsAll(listOf("Glacier timelapse", "For You", "02:05")))
        v.findViewById<View>(R.id.item_video_playback_play_pause_icon).performClick()
        assertEquals("https://example.com/v1.mp4", opened(a).dataString)
        v.findViewById<View>(R.id.item_video_overflow_menu).performClick()
        assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().menu.size())
    }

    @Test
    fun communityScreen() {
        val a = Robolectric.buildActivity(CommunityActivity::class.java, CommunityActivity.createIntent(app, "home", null)).setup().get()
        val root = a.window.decorView
        // All four member names must show before any interaction.
        idleUntil { texts(root).containsAll(listOf("Ana Lind", "Cy Moss", "Iva Park", "Kim Sol")) }
        // The first follow button is Ana's, so the follow request must name user/ana.
        all<FollowButton>(root).first().performClick()
        idleUntil { posted("/follow").contains("user/ana") }
        val members = all<RecyclerView>(root).first()
        // Row 0 is Ana's, and clicking it opens her user section.
        members.getChildAt(0).performClick()
        assertEquals("user/ana", opened(a).getStringExtra("sid"))
        // Cy Moss (no author link) bound into Ana's row, as scrolling reuses it: no follow button, no row click
        val row = members.findViewHolderForAdapterPosition(0)!!
        // The adapter is cast to a raw ViewHolder type so that bindViewHolder can be called with
        // position 2 from outside, rebinding the existing row in place.
        @Suppress("UNCHECKED_CAST") (members.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(row, 2)
        assertEquals(View.GONE, row.itemView.findViewById<View>(R.id.community_member_follow_button).visibility)
        assertFalse(row.itemView.hasOnClickListeners())

        // The decoration under the title: two top lines broken at the notch, then inverted
        val lines = mutableListOf<Any>()
        // This Canvas subclass records each drawLine with its coordinates and paint colour, so the
        // drawing can be compared exactly.
        val canvas = object : Canvas() {
            override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, p: Paint) { lines.add(listOf(x0, y0, x1, y1, p.color)) }
        }
        // Laid out at 400 by 40 px and drawn once in grey; setting inverted then redraws the same
        // lines in white.
        val box = all<CommentBoxDecorationView>(root).single().apply { layout(0, 0, 400, 40); draw(canvas) }
        box.inverted = true
        box.draw(canvas)
        val line = 0xFFBDBDBD.toInt()
        // Each draw gives two segments at y 0, one from 0 to 50 and one from 90 to 400, leaving a
        // 40 px gap. The list holds the two grey ones, then the two white ones.
        assertEquals(listOf(listOf(0f, 0f, 50f, 0f, line), listOf(90f, 0f, 400f, 0f, line),
            listOf(0f, 0f, 50f, 0f, Color.WHITE), listOf(90f, 0f, 400f, 0f, Color.WHITE)), lines)
    }

    @Test
    fun searchScreen() {
        // Started without a term, the screen shows only an empty field and the "No search term"
        // message.
        val empty = Robolectric.buildActivity(SearchPhoneActivity::class.java).setup().get()
        assertEquals(listOf("", "No search term"), texts(empty.window.decorView))
        // launch is expected to start a new SearchPhoneActivity for the term, and that intent
        // builds the second activity.
        SearchPhoneActivity.launch(empty, "Science")
        val a = Robolectric.buildActivity(SearchPhoneActivity::class.java, opened(empty)).setup().get()
        val root = a.window.decorView
        // EditText is a TextView, so it is filtered out to keep the typed query from matching as a
        // result.
        fun result(title: String) = all<TextView>(root).filter { it !is EditText && it.text == title }
        idleUntil { result("Science").isNotEmpty() }
        result("Science").single().performClick()
        assertEquals("topic/science", opened(a).getStringExtra("sid"))
        // onEditorAction with IME_ACTION_SEARCH runs the search as the keyboard's search key
        // would.
        all<EditText>(root).single().apply { setText("rivers") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil { result("Rivers under ice").isNotEmpty() }
        // The test waits for one rivers result, then clicks another, so both must be present once
        // results arrive.
        result("Rivers of the North").single().performClick()
        opened(a).let { assertEquals(DetailActivity::class.java.name, it.component!!.className); assertEquals("a1", it.getStringExtra("extra_current_item")) }
        // an album opens as its first image
        all<EditText>(root).single().apply { setText("market") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil { result("Market day").isNotEmpty() }
        result("Market day").single().performClick()
        assertEquals("/images/al1-1.png", opened(a).getStringExtra("detail_image_url"))
    }
}
