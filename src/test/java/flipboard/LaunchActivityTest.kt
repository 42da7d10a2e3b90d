package flipboard

import android.view.View
import flipboard.activities.LaunchActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.firstrun.SelectCategoriesGrid
import flipboard.service.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchActivityTest : AppTest() {
    @Test
    fun firstLaunchPicksCategoriesThenShowsHome() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idleUntil { activity.findViewById<View>(R.id.first_run_login) != null }
        activity.findViewById<View>(R.id.first_run_login).performClick()
        assertEquals(ServiceLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<View>(R.id.first_run_logo).performClick()
        val done = activity.findViewById<View>(R.id.first_run_done_button)
        assertFalse(done.isEnabled)
        val grid = activity.findViewById<SelectCategoriesGrid>(R.id.first_run_categories_grid)
        assertEquals(3, grid.childCount)
        grid.getChildAt(1).performClick()
        assertTrue(done.isEnabled)
        grid.getChildAt(1).performClick()
        assertFalse(done.isEnabled)
        grid.getChildAt(2).performClick()
        done.performClick()
        idleUntil { activity.findViewById<View>(R.id.launch_home_container) != null }
        assertTrue(posted("/follow").contains("nyt"))
        assertTrue(SharedPrefs.getDefault().getBoolean("first_run_done", false))
    }
}
