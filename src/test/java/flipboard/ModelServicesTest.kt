/*
 * Exercises the section model and its server calls through SectionUpdater update, loadMore and
 * refresh, observer state callbacks, item lookup, liking, marking unread and usage events, then
 * repeats some of them against an unreachable server. The helper loaded attaches an observer and
 * waits for END_UPDATE, so each test goes through it before reading items. Request bodies are
 * checked with posted on the request path once the asynchronous call has had time to land.
 */
package flipboard

import android.app.Activity
import core.usage.UsageEvents
import flipboard.model.FeedItem
import flipboard.service.ApiClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.SharedPrefs
import flipboard.toolbox.Observer
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ModelServicesTest : AppTest() {
    /**
     * Read on each access, so it follows whatever user the manager holds at that moment.
     */
    val user get() = FlipboardManager.getInstance().user

    fun loaded(section: Section): Section {
        var done = false
        // The flag latches: once END_UPDATE is seen, later states cannot reset it. The observer is
        // added before update is called, so the first END_UPDATE cannot be missed.
        section.addObserver(Observer { _, state, _ -> done = done || state == Section.UpdateState.END_UPDATE })
        SectionUpdater.update(section, false)
        idleUntil { done }
        return section
    }

    @Test
    fun updateThenLoadMoreToEndOfFeedAndFindItems() {
        val home = user.getSectionById("home")
        val states = mutableListOf<Section.UpdateState>()
        home.addObserver(Observer { _, state, _ -> states.add(state) })
        val loadMores = mutableListOf<Boolean>()
        home.itemEventBus.events().subscribe { loadMores.add(it.isLoadMore) }

        loaded(home)
        assertEquals(listOf(Section.UpdateState.IN_PROGRESS, Section.UpdateState.END_UPDATE), states)
        assertEquals(listOf("a1", "i1", "v1"), home.items.map { it.id })
        // Each page adds three items and two states (IN_PROGRESS and END_UPDATE), so at n items
        // the states list should hold n / 3 * 2 entries: 6 items give 4 states, 9 items give 6.
        for (n in listOf(6, 9)) {
            assertTrue(!home.isEndOfFeed)
            SectionUpdater.loadMore(home)
            idleUntil { home.items.size == n && states.size == n / 3 * 2 }
        }
        assertTrue(home.isEndOfFeed)
        // With isEndOfFeed true, a further loadMore is expected to add no states. Idling on an
        // already-true condition just lets queued work run before the count of 6 is checked.
        SectionUpdater.loadMore(home)
        idleUntil { true }
        assertEquals(6, states.size)
        assertEquals(listOf("a1", "i1", "v1", "al1", "amp1", "p1", "fm1", "sb1", "sc1"), home.items.map { it.id })
        // The first event comes from the initial update, which is not a load more; the next two
        // come from the two loadMore calls.
        assertEquals(listOf(false, true, true), loadMores)

        // findItem also resolves ids such as al1-2 and fm1-3, which are not in the top-level list
        // checked above; both lookups give null for an unknown id.
        assertEquals("al1-2", home.findItem("al1-2").id)
        assertEquals("fm1-3", home.findItem("fm1-3").id)
        assertNull(home.getItem("nope"))
        assertNull(home.findItem("nope"))
    }

    @Test
    fun likeUnreadAndUsageReachTheServer() {
        val item = loaded(user.getSectionById("home")).getItem("a1")
        val changed = mutableListOf<FeedItem>()
        item.addObserver { changed.add(it) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SocialHelper.toggleLike(activity, user.getSectionById("home"), item, item, "detail")
        idleUntil { changed.isNotEmpty() }
        assertTrue(item.isLiked)
        // A fresh Section with the same id is loaded from the server, so the like must have been
        // stored remotely, not only on the local item.
        assertTrue(loaded(Section("home", null, null, null, null, false)).getItem("a1").isLiked)

        var result: Map<String, Any>? = null
        FlipboardManager.getInstance().apiClient.markItemsUnread(user, "home", listOf(item), object : ApiClient.ResultObserver<Map<String, Any>>() {
            override fun onSuccess(r: Map<String, Any>) { result = r }
            override fun onFailure(message: String) {}
        })
        idleUntil { result != null }
        assertTrue(posted("/unread").contains("a1"))

        UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, user.getSectionById("home"), item, null)
            .set(UsageEvent.CommonEventData.nav_from, "detail").submit()
        // Usage events are sent asynchronously; the test waits for the action name to appear in
        // /usage, then checks the JSON fields for nav_from and item_id.
        idleUntil { posted("/usage").contains("tap_view_on_web") }
        assertTrue(posted("/usage").contains("\"nav_from\":\"detail\""))
        assertTrue(posted("/usage").contains("\"item_id\":\"a1\""))
    }

    @Test
    fun serverDownStillEndsUpdateAndLeavesStateAlone() {
        val home = loaded(user.getSectionById("home"))
        // Removing i1 locally and reloading shows that the removal survives an update: the list
        // comes back as a1, v1.
        home.removeItem(home.getItem("i1"))
        assertEquals(listOf("a1", "v1"), loaded(home).items.map { it.id })

        // Port 1 on loopback is expected to refuse connections, so every later request fails.
        SharedPrefs.getDefault().edit().putString("server_base_url", "http://127.0.0.1:1").commit()
        val states = mutableListOf<Any?>()
        home.addObserver(Observer { _, state, force -> states.add(state); states.add(force) })
        SectionUpdater.refresh(home)
        idleUntil { states.size == 4 }
        // The observer receives both state and force. refresh is expected to report IN_PROGRESS
        // with true and END_UPDATE with null even when the request fails, and the two items stay.
        assertEquals(listOf(Section.UpdateState.IN_PROGRESS, true, Section.UpdateState.END_UPDATE, null), states)
        assertEquals(2, home.items.size)

        var failed: String? = null
        FlipboardManager.getInstance().apiClient.markItemsUnread(user, "home", home.items, object : ApiClient.ResultObserver<Map<String, Any>>() {
            override fun onSuccess(r: Map<String, Any>) {}
            override fun onFailure(message: String) { failed = message }
        })
        val a1 = home.getItem("a1")
        // This reuses the states list, so any change callback from a1 would push its size past 4;
        // the size check shows the failed like left the item alone.
        a1.addObserver { states.add(it) }
        SocialHelper.toggleLike(Robolectric.buildActivity(Activity::class.java).setup().get(), home, a1, a1, "detail")
        // Both the unread failure callback and a toast from the failed like must arrive before the
        // checks run.
        idleUntil { failed != null && ShadowToast.getLatestToast() != null }
        assertEquals(4, states.size)
        assertTrue(!a1.isLiked)
    }
}
