/*
 * Drives LaunchActivity under Robolectric through its two start paths. On a first run, the login
 * button hands off to ServiceLoginActivity, and the category grid enables the done button before
 * follows are posted. On a later run, gated by the first_run_done preference, the activity lands
 * on the home container, and the test opens an item, its detail and search from there. The first
 * test ends by checking that the flow wrote that preference. The second test writes it before
 * building the activity, so the preference must be set before setup for the home path to be taken.
 */
package flipboard

import android.view.View
import android.webkit.WebView
import flipboard.activities.DetailActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.firstrun.SelectCategoriesGrid
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.item.StoryboardItemView
import flipboard.service.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchActivityTest : AppTest() {
    @Test
    fun firstLaunchPicksCategoriesThenShowsHome() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // The login view appears only after asynchronous work, so the test idles until it exists
        // before clicking it.
        idleUntil { activity.findViewById<View>(R.id.first_run_login) != null }
        activity.findViewById<View>(R.id.first_run_login).performClick()
        assertEquals(ServiceLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The test taps the logo to reach the category grid; done starts disabled because no
        // category is picked yet.
        activity.findViewById<View>(R.id.first_run_logo).performClick()
        val done = activity.findViewById<View>(R.id.first_run_done_button)
        assertFalse(done.isEnabled)
        val grid = activity.findViewById<SelectCategoriesGrid>(R.id.first_run_categories_grid)
        assertEquals(3, grid.childCount)
        // Tapping the same tile twice shows that done follows the current selection, not whether
        // anything was ever tapped: one pick enables it, and taking it back disables it again.
        grid.getChildAt(1).performClick()
        assertTrue(done.isEnabled)
        grid.getChildAt(1).performClick()
        assertFalse(done.isEnabled)
        grid.getChildAt(2).performClick()
        done.performClick()
        idleUntil { activity.findViewById<View>(R.id.launch_home_container) != null }
        // The pick of tile 2 is expected to reach the server as a follow request whose body names
        // that category.
        assertTrue(posted("/follow").contains("nyt"))
        assertTrue(SharedPrefs.getDefault().getBoolean("first_run_done", false))
    }

    @Test
    fun laterLaunchGoesStraightHome() {
        SharedPrefs.getDefault().edit().putBoolean("first_run_done", true).commit()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val container = activity.findViewById<android.view.ViewGroup>(R.id.launch_home_container)
        // On a phone the home section's first tab (Tech) replaces the plain section shown first
        idleUntil { find(container, StoryboardItemView::class.java).firstOrNull()?.getItem()?.title == "Chips get smaller" }
        val first = find(container, StoryboardItemView::class.java).first()
        assertEquals("Chips get smaller", first.getItem().title)
        first.performClick()
        // The intent is read from the launch activity, so the card click must start DetailActivity
        // from there, carrying the item id t1 as an extra.
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("t1", detail.getStringExtra("extra_current_item"))
        // opened over the app's own screen: no back label, so the toolbar offers Like
        val d = Robolectric.buildActivity(DetailActivity::class.java, detail).setup().get()
        val web = d.findViewById<WebView>(R.id.web_detail_web_view)
        // No real page load happens, so page-finished is fired by hand before the toolbar menu is
        // read.
        shadowOf(web).webViewClient.onPageFinished(web, "https://example.com/t1")
        assertNotNull(d.findViewById<FLToolbar>(R.id.toolbar).menu.findItem(R.id.menu_item_like))

        val toolbar = activity.findViewById<FLToolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(R.id.menu_search, 0)
        assertEquals(SearchPhoneActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Collects views of the given type depth first. A matching view is returned without looking
     * into its children, so a match nested inside another match is not collected.
     */
    private fun <T : View> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }
}
