/*
 * Page-flip views that show one page at a time. BaseFlipView keeps the ordered page containers and
 * the current index, and changes page in completeFlip. It notifies progress and selection
 * listeners and posts events to the shared FlipEvents stream. It also counts running flips and
 * posts FLIPS_IDLE when the count returns to zero, so each beginFlip needs a matching endFlip.
 * FlipView adds swipe handling: past the touch slop it begins a flip and reports progress while
 * moving. On release it completes, cancels, overflips or posts a refresh event.
 */
package flipboard.app.flipping

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import flipboard.gui.flip.FlipSettings
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A page only needs to supply the view to show.
 */
interface FlipPage {
    fun getView(): View
}

/**
 * Wraps a plain view so it can be added as a page.
 */
class ViewFlipPage(private val view: View) : FlipPage {
    override fun getView(): View = view
}

/** Posted on the main thread by every flip view; page is the container flipped to (or current). */
object FlipEvents {
    enum class Type { FLIP_WILL_COMPLETE, FLIP_FINISHED, FLIPS_IDLE, FLIP_TO_REFRESH }

    class Event(@JvmField val flipView: BaseFlipView, @JvmField val type: Type, @JvmField val page: FlippingContainer?)

    /**
     * Serialized so posts from different threads do not overlap. Subscribers receive only events
     * posted after they subscribe.
     */
    private val subject = PublishSubject.create<Event>().toSerialized()

    @JvmStatic
    fun events(): Observable<Event> = subject

    @JvmStatic
    fun post(view: BaseFlipView, type: Type, page: FlippingContainer?) = subject.onNext(Event(view, type, page))
}

/**
 * The page's view fills the container, and getChild() returns it.
 */
class FlippingContainer(context: Context, val page: FlipPage) : FrameLayout(context) {
    init {
        addView(page.getView(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getChild(): View = getChildAt(0)
}

/** Shows one page at a time: a flip is a plain page change (no GL renderer). */
abstract class BaseFlipView(context: Context) : FrameLayout(context) {
    private val pages = ArrayList<FlippingContainer>()
    /**
     * This stays 0 when there are no pages. getCurrentView() would then throw, while
     * currentContainer() returns null.
     */
    private var currentIndex = 0
    /**
     * Nesting depth of begun, unfinished flips.
     */
    private var runningFlips = 0
    private val progressListeners = ArrayList<(Float, Int, Int) -> Unit>()
    private val selectedListeners = ArrayList<(Int, Boolean) -> Unit>()

    fun getCurrentViewIndex() = currentIndex
    fun getNumberOfPages() = pages.size
    fun getViewAt(index: Int): View = pages[index].getChild()
    fun getCurrentView(): FlippingContainer = pages[currentIndex]
    fun getRunningFlips() = runningFlips
    protected fun currentContainer() = pages.getOrNull(currentIndex)

    /** Pages within half this count of the current one stay laid out (hidden), the rest are gone. */
    protected open fun getDesiredNumberOfTextures() = 3

    /** Inserts at index (null: at the end); the page shown stays the same. */
    fun addPage(page: FlipPage, index: Int?) {
        // For example, with 3 pages and index 1 current, index 5 is clamped to 3, the end. Index 0
        // moves the current index to 2, so the same page stays on screen. With no pages the index
        // stays 0 and the new page is shown.
        val at = index?.coerceIn(0, pages.size) ?: pages.size
        // Inserting at the current slot also shifts the index, because the old current page moves
        // right.
        if (at <= currentIndex && pages.isNotEmpty()) currentIndex++
        pages.add(at, FlippingContainer(context, page).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) })
        updateVisibility()
    }

    /** Drops every page; the next page added is shown. */
    fun removeAllPages() {
        // No flip events are posted when pages are removed.
        pages.forEach { removeView(it) }
        pages.clear()
        currentIndex = 0
    }

    /** page: a FlipPage or a View. */
    fun appendPage(page: Any, index: Int?) = addPage(page as? FlipPage ?: ViewFlipPage(page as View), index)

    fun addOnFlipProgressListener(l: (Float, Int, Int) -> Unit) { progressListeners.add(l) }
    fun removeOnFlipProgressListener(l: (Float, Int, Int) -> Unit) { progressListeners.remove(l) }
    fun addOnPageSelectedListener(l: (Int, Boolean) -> Unit) { selectedListeners.add(l) }
    fun removeOnPageSelectedListener(l: (Int, Boolean) -> Unit) { selectedListeners.remove(l) }

    fun flipTo(index: Int) {
        // An out-of-range or current index does nothing and posts no events.
        if (index !in pages.indices || index == currentIndex) return
        beginFlip()
        completeFlip(index, false)
        endFlip()
    }

    protected fun beginFlip() { runningFlips++ }

    protected fun endFlip() {
        // Only the outermost flip's end posts FLIPS_IDLE.
        if (--runningFlips == 0) FlipEvents.post(this, FlipEvents.Type.FLIPS_IDLE, currentContainer())
    }

    /** percent: 0 (not turned) to 1 (turned from `from` to `to`). */
    protected fun reportProgress(percent: Float, from: Int, to: Int) = progressListeners.toList().forEach { it(percent, from, to) }

    /**
     * to must be a valid index. WILL_COMPLETE goes out before the index changes. Then visibility
     * is updated, progress 1 is reported, selection listeners run, and FINISHED is posted.
     */
    protected fun completeFlip(to: Int, byUser: Boolean) {
        val from = currentIndex
        FlipEvents.post(this, FlipEvents.Type.FLIP_WILL_COMPLETE, pages[to])
        currentIndex = to
        updateVisibility()
        reportProgress(1f, from, to)
        // Iterating over a copy lets a listener remove itself during the call.
        selectedListeners.toList().forEach { it(to, byUser) }
        FlipEvents.post(this, FlipEvents.Type.FLIP_FINISHED, pages[to])
    }

    private fun updateVisibility() {
        // With the default of 3, keep is 1. With page 4 current, pages 3 and 5 are INVISIBLE and
        // all others are GONE.
        val keep = getDesiredNumberOfTextures() / 2
        pages.forEachIndexed { i, p ->
            p.visibility = if (i == currentIndex) VISIBLE else if (abs(i - currentIndex) <= keep) INVISIBLE else GONE
        }
    }
}

/**
 * Turned by a horizontal swipe (leftwards: next page) or by flipTo. A swipe shorter than
 * getCancelDistance() is cancelled; past the last page it calls onFlipToEnd (overflip on), before
 * the first it posts FLIP_TO_REFRESH (flip-to-refresh on).
 */
open class FlipView(context: Context, settings: FlipSettings) : BaseFlipView(context) {
    /**
     * The settings' dp value converted to pixels.
     */
    @JvmField
    protected val defaultCancelDistance = (settings.cancelDistanceDp * resources.displayMetrics.density).toInt()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Flip-to-refresh is on until setShouldHaveFlipToRefresh(false).
     */
    private var flipToRefresh = true
    private var blockParent = false
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    init {
        // a SwipeRefreshLayout parent honours requestDisallowInterceptTouchEvent only then
        isNestedScrollingEnabled = true
    }

    /**
     * For example, with a width of 1080 and a default of 100px, a swipe must cover 270px.
     */
    protected open fun getCancelDistance() = max(defaultCancelDistance, width / 4)
    protected open fun isOverflipEnabled() = true
    protected open fun onFlipToEnd() {}

    fun setShouldHaveFlipToRefresh(enabled: Boolean) { flipToRefresh = enabled }

    /** Past the first page the parent gets no touches. */
    fun setBlockParentTouchesAfterFirstPage(block: Boolean) { blockParent = block }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        track(ev)
        // Touches reach children, such as taps, until a drag begins. From then on this view takes
        // them.
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        track(ev)
        // Consuming every event keeps the rest of the gesture coming here.
        return true
    }

    private fun track(ev: MotionEvent) {
        val dx = ev.x - downX
        // A leftward move (dx < 0) targets the next page. On ACTION_DOWN this uses the previous
        // gesture's downX, but only the move and release branches use it.
        val to = getCurrentViewIndex() + if (dx < 0) 1 else -1
        val count = getNumberOfPages()
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
                // Past the first page, the parent is barred from intercepting from the very first
                // touch.
                if (blockParent && getCurrentViewIndex() > 0) parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // A drag starts once the horizontal move exceeds the slop and is larger than the
                // vertical move. beginFlip runs once per drag.
                if (!dragging && abs(dx) > touchSlop && abs(dx) > abs(ev.y - downY)) {
                    dragging = true
                    beginFlip()
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                // max(1, width) avoids dividing by zero before layout. For example, with a width
                // of 1000 and dx -250, 0.25 is reported toward the next page. No progress is
                // reported past either end.
                if (dragging && to in 0 until count) reportProgress(min(1f, abs(dx) / max(1, width)), getCurrentViewIndex(), to)
            }
            // A gesture that never became a drag ends with no flip calls.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                when {
                    // A cancelled or too-short swipe reports progress 0 back toward the current
                    // page.
                    ev.actionMasked == MotionEvent.ACTION_CANCEL || abs(dx) < getCancelDistance() ->
                        if (to in 0 until count) reportProgress(0f, getCurrentViewIndex(), to)
                    to in 0 until count -> completeFlip(to, true)
                    // Past the last page, onFlipToEnd runs only with overflip on.
                    to >= count -> if (isOverflipEnabled()) onFlipToEnd()
                    // Before the first page, the refresh event is posted only when flip-to-refresh
                    // is on. Otherwise the release does nothing.
                    flipToRefresh -> FlipEvents.post(this, FlipEvents.Type.FLIP_TO_REFRESH, currentContainer())
                }
                // This matches the beginFlip from the move that started the drag.
                endFlip()
            }
        }
    }
}
