package flipboard.gui.section.item

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ItemShareHandler

/** A video ad page; here setItem takes the ad's own item, and a tap plays its video. */
class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AdItemView(context, attrs) {
    override fun setItem(section: Section?, item: FeedItem?) {
        this.section = section
        videoLabel.visibility = View.VISIBLE
        show(item)
    }

    override fun open(adItem: FeedItem) {
        ItemShareHandler.playVideo(context as? Activity, section?.getSectionId(), adItem.getIdString(), adItem, null, "ad", true)
    }
}
