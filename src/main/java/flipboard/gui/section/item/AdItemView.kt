/*
 * bindAd takes the ad item from an AdManager holder; show fills the title and image from it and
 * sets the click, and open sends the click to the item's URL together with the section stored at
 * binding. Subclasses override setItem and open to change what is shown and what a tap does. The
 * child views are looked up lazily, on first use.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import flipboard.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.util.Load
import flipboard.util.UrlOpener

/** An ad page between flipmag pages: the ad item's image and title; a tap opens the ad. */
open class AdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val imageView: ImageView by lazy { findViewById(R.id.ad_image) }
    private val titleView: TextView by lazy { findViewById(R.id.ad_title) }
    protected val videoLabel: View by lazy { findViewById(R.id.ad_video_label) }
    protected var section: Section? = null

    fun bindAd(section: Section?, holder: AdManager.AdHolder) {
        this.section = section
        show(holder.ad.item)
    }

    fun setVideoInfo(ad: Ad) {
        // Comparing with true makes a missing item count as no video ad, hiding the label.
        videoLabel.visibility = if (ad.item?.isVideoAd() == true) View.VISIBLE else View.GONE
    }

    // item is the article holding the ad: only its section is kept
    open fun setItem(section: Section?, item: FeedItem?) {
        this.section = section
    }

    protected fun show(adItem: FeedItem?) {
        // An ad without an item leaves the view as it was.
        adItem ?: return
        titleView.text = adItem.getTitle()
        Load.with(context).load(adItem.getAvailableImage()).into(imageView)
        setOnClickListener { open(adItem) }
    }

    protected open fun open(adItem: FeedItem) {
        // When sourceURL is null this resolves to the article's url, since getArticleUrl falls
        // back only to sourceURL.
        UrlOpener.open(context, section, adItem.getSourceURL() ?: adItem.getArticleUrl(), "ad")
    }
}
