/*
 * Shows a video feed item with its thumbnail, title, attribution and playback duration. The init
 * block inflates the layout and caches the children. bind fills them and wires the overflow menu
 * and play icon, whose listeners capture the bound section and item, so every bind replaces them.
 * The view has no action bar, so action click listeners are dropped.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import flipboard.R
import flipboard.activities.BaseActivity
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.ItemClickHandler
import flipboard.gui.section.ItemTextFormatter
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section
import flipboard.toolkit.AndroidUtils
import flipboard.util.ItemShareHandler
import flipboard.util.ViewContexts

class VideoItemView(context: Context) : ConstraintLayout(context), SectionItemView {

    private val videoItemLayout: View
    private val videoMediaView: FLMediaViewGroup
    private val titleView: TextView
    private val attributionView: TextView
    private val durationView: TextView
    private val overflowMenuView: ImageView
    private val playPauseIconView: ImageView
    /**
     * Set by bind; getItem before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var videoItem: FeedItem

    override fun getItem(): FeedItem = videoItem

    override fun getView(): VideoItemView = this
    override fun isExpandable(): Boolean = false

    override fun setActionClickListener(i: Int, onClickListener: View.OnClickListener) {
        // this view does not support action bar
    }

    override fun bind(section: Section?, feedItem: FeedItem?) {
        if (section == null || feedItem == null) {
            return
        }
        videoItem = feedItem
        val videoImage: Image? = videoItem.availableImage
        // setImages is called only when the item has an available image; otherwise the media view
        // keeps whatever it held before.
        if (videoImage != null) {
            videoMediaView.setImages(listOf(videoImage), null, null)
        }
        AndroidUtils.setTextOrGone(titleView, videoItem.strippedTitle)
        // The attribution text is coloured with video_attribution.
        val publisherAttribution =
                ItemTextFormatter.getAttribution(
                        context,
                        section,
                        feedItem,
                        ContextCompat.getColor(context, R.color.video_attribution),
                        true,
                        true,
                        true
                )

        AndroidUtils.setTextOrGone(attributionView, publisherAttribution)

        // A null, zero or negative duration leaves the text null; for example 125 seconds is
        // formatted by formatElapsedTime as "02:05".
        val contentDurationText = feedItem
                .duration
                ?.takeIf { durationInSeconds -> durationInSeconds.toLong() > 0 }
                ?.let { duration -> DateUtils.formatElapsedTime(duration.toLong()) }

        AndroidUtils.setTextOrGone(durationView, contentDurationText)

        overflowMenuView
                .setOnClickListener {
                    // The cast throws ClassCastException unless this view was created with a
                    // BaseActivity context.
                    ItemClickHandler.showOverflowMenu(
                            context as BaseActivity,
                            getView(),
                            feedItem,
                            section,
                            null,
                            null,
                            0,
                            true,
                            true,
                            false
                    )
                }

        // Playback is started from the activity hosting this view, using the bound section's id,
        // the item's id and article URL, and the "layout_video_indicator" source string.
        playPauseIconView.setOnClickListener {
            ItemShareHandler.playVideo(
                    ViewContexts.activityOf(this),
                    section.getSectionId(),
                    feedItem.idString,
                    feedItem,
                    feedItem.articleUrl,
                    "layout_video_indicator",
                    false
            )
        }
    }

    override fun setTopMargin(topMargin: Int): Boolean {
        // Inflating with this as root returns this view, so the margin is applied to this view's
        // own layout params as assigned by its parent.
        val layoutParams = videoItemLayout.layoutParams as MarginLayoutParams
        layoutParams.topMargin = topMargin
        return true
    }

    init {
        // The item_video layout is attached as children of this view, and the findViewById calls
        // that follow search those children.
        videoItemLayout = LayoutInflater.from(context).inflate(R.layout.item_video, this)
        videoMediaView = findViewById(R.id.item_video_media)
        titleView = findViewById(R.id.item_video_title)
        attributionView = findViewById(R.id.item_video_publisher_attribution)
        durationView = findViewById(R.id.item_video_playback_duration)
        overflowMenuView = findViewById(R.id.item_video_overflow_menu)
        playPauseIconView = findViewById(R.id.item_video_playback_play_pause_icon)
    }
}
