/*
 * Base for the app's screens. onCreate sets up the app's services before super.onCreate and then
 * applies the orientation. dispatchTouchEvent watches every gesture for a rightward swipe starting
 * at the left edge and turns it into onBackPressed. registerFlipView and setActiveFlipView record
 * a flip view, and while one is recorded the edge swipe is off. The up and home helpers go through
 * LaunchActivity's intent.
 */
package flipboard.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import flipboard.app.flipping.FlipView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.service.FlipboardManager
import kotlin.math.abs

abstract class BaseActivity : AppCompatActivity() {
    abstract val pageIdentifier: String
    var hasActionBar = true

    /** A right swipe from the left edge goes back, unless a flip view (swiped itself) is active. */
    @JvmField
    var swipeGestureEnabled = true
    /**
     * registerFlipView keeps the first view it is given. setActiveFlipView replaces it or clears
     * it with null.
     */
    private var activeFlipView: FlipView? = null
    /**
     * -1 means the current gesture did not start at the edge and is not tracked.
     */
    private var swipeX = -1f
    private var swipeY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        // any screen may be the first started: the app's services are set up once, here
        FlipboardManager.init(applicationContext)
        super.onCreate(savedInstanceState)
        updateOrientation()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (!hasActionBar) supportActionBar?.hide()
    }

    fun setActiveFlipView(flipView: FlipView?) {
        activeFlipView = flipView
    }

    fun registerFlipView(flipView: FlipView) {
        if (activeFlipView == null) activeFlipView = flipView
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Children always get the event first. The swipe check only changes what is returned.
        val handled = super.dispatchTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The edge strip is 24dp wide. At density 2 that is 48px, so a down at x=30 is
                // tracked and one at x=60 is not.
                swipeX = if (ev.x < 24 * resources.displayMetrics.density) ev.x else -1f
                swipeY = ev.y
            }
            // A second finger cancels the swipe.
            MotionEvent.ACTION_POINTER_DOWN -> swipeX = -1f
            MotionEvent.ACTION_UP -> {
                val dx = ev.x - swipeX
                // For example, with a 1080px-wide window and a start at x=10, releasing at x=400
                // gives dx=390, which passes the 360px threshold. The vertical drift must also
                // stay under 195px.
                if (swipeX >= 0 && swipeGestureEnabled && activeFlipView == null && dx > window.decorView.width / 3 && dx > 2 * abs(ev.y - swipeY)) {
                    onBackPressed()
                    return true
                }
            }
        }
        return handled
    }

    /** Home when this screen is the task's root, else just closes it. */
    open fun navigateUp() {
        // At the task root, other screens go home. LaunchActivity and non-root screens just
        // finish.
        if (isTaskRoot && this !is LaunchActivity) startHome(createHomeIntent("up_nav")) else finish()
    }

    fun createHomeIntent(navFrom: String): Intent = LaunchActivity.createIntent(this, navFrom)

    fun startHome(intent: Intent) {
        if (this is LaunchActivity) return
        // CLEAR_TOP with SINGLE_TOP brings an existing LaunchActivity in the task forward and
        // closes the screens above it, rather than stacking a new copy.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    fun openSearch(searchTerm: String?, navFrom: String?) = SearchPhoneActivity.launch(this, searchTerm)

    fun getRootContentView(): ViewGroup = findViewById(android.R.id.content)

    /**
     * This is the first child of the content frame, which is what setContentView installed. It is
     * null before any content is set.
     */
    open fun getContentView(): View? = getRootContentView().getChildAt(0)

    fun setFullscreen(fullscreen: Boolean) {
        val flag = WindowManager.LayoutParams.FLAG_FULLSCREEN
        if (fullscreen) window.addFlags(flag) else window.clearFlags(flag)
    }

    open fun updateLayout() {
        updateOrientation()
        getContentView()?.requestLayout()
    }

    /**
     * USER lets the user's rotation setting decide. updateLayout applies this again, and
     * subclasses may override it.
     */
    protected open fun updateOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }
}
