/*
 * A frame holding a single full-size FLMediaView, which loads the first image of a list through
 * Load.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.util.Load

/** Shows the first of its images; the item is the media view's tag. */
class FLMediaViewGroup(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val mediaView = FLMediaView(context).also { addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) }

    /**
     * An empty list passes null to load. A null placeholder becomes 0. The item is kept in the
     * media view's tag.
     */
    fun setImages(images: List<Image>, placeholder: Int?, item: FeedItem?) {
        mediaView.tag = item
        Load.with(context).placeholder(placeholder ?: 0).load(images.firstOrNull()).into(mediaView)
    }
}
