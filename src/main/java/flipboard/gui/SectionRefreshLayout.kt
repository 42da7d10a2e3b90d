/*
 * A swipe-to-refresh layout that sets its progress indicator's position by passing straight to
 * setProgressViewOffset.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SectionRefreshLayout(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {
    fun setIndicatorOffset(scale: Boolean, start: Int, end: Int) = setProgressViewOffset(scale, start, end)
}
