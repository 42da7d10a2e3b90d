package flipboard.gui.item

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.util.Load

/** The video's image with a play control that starts the video (the layout hands its tap to DetailActivity.onDetailImageClicked). */
class VideoDetailView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setItem(item: FeedItem) {
        Load.with(context).load(item.availableImage).into(findViewById<ImageView>(R.id.video_detail_image))
        findViewById<ImageView>(R.id.video_detail_play).tag = item
    }
}
