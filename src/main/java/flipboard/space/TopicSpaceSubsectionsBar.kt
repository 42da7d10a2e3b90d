/*
 * Fills the bar with one TextView tab per section link and marks a tab selected when its tag
 * equals the chosen remote id; a click reselects before calling onClick.
 */
package flipboard.space

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.R
import flipboard.model.ValidSectionLink

/** A row of subsection tabs; the selected one is bold, and underlined when the underline is shown. */
class TopicSpaceSubsectionsBar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var showUnderline = true

    fun setShowUnderline(show: Boolean) {
        // Only read by select, so existing tabs change at the next selection or setSubsections.
        showUnderline = show
    }

    fun setSubsections(links: List<ValidSectionLink>, selectedId: String, state: TopicSpaceView.SavedState, onClick: (ValidSectionLink) -> Unit) {
        removeAllViews()
        visibility = VISIBLE // a bar hidden while the plain section showed comes back with its tabs
        val pad = resources.getDimensionPixelSize(R.dimen.pages_padding)
        for (link in links) addView(TextView(context).apply {
            // A link without a title shows its remote id.
            text = link.title ?: link.remoteId
            // select compares this tag with the id.
            tag = link.remoteId
            setPadding(pad, pad, pad, pad)
            setOnClickListener {
                select(link.remoteId)
                onClick(link)
            }
        })
        select(selectedId)
    }

    private fun select(id: String) {
        for (i in 0 until childCount) {
            val tab = getChildAt(i) as TextView
            val on = tab.tag == id
            tab.isSelected = on
            tab.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
            // Clears the underline bit while keeping the other paint flags, then sets it again
            // only on the selected tab when underlines are shown.
            tab.paintFlags = tab.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv() or (if (on && showUnderline) Paint.UNDERLINE_TEXT_FLAG else 0)
        }
    }
}
