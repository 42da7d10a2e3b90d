/*
 * Renders a storyboard feed item as a card. The init block inflates the layout and caches each
 * child view, and bind fills them from the item, or from the item it refers to. Colours, type
 * labels, the item count and the sponsor header all switch on the two sponsored flags. The tile
 * image loads asynchronously. When it arrives, the content background is either set to a fixed
 * colour for sponsored storyboards or tinted from a Palette swatch that is generated
 * asynchronously. Taps on the publisher block open the item's section link, and taps on the
 * sponsor header open the sponsor URL.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.toBitmap
import androidx.palette.graphics.Palette

import flipboard.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.toolkit.AndroidUtils
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.Load
import flipboard.util.SectionLinkUtil
import flipboard.util.UrlOpener
import flipboard.util.ViewContexts

class StoryboardItemView(context: Context) : ConstraintLayout(context), SectionItemView {
    private val storyboardItemLayout: View
    private val tileImageView: FLMediaView
    private val titleView: TextView
    private val descriptionView: TextView
    private val sponsoredHeaderLayout: View
    private val sponsoredBrandNameView: TextView
    private val sponsoredHeaderImageView: FLMediaView
    private val sponsoredPresentedByView: TextView
    private val storyboardHeaderDetailContainer: View
    private val itemCountView: TextView
    private val carouselItemTypeView: TextView
    private val publisherDetailContainer: View
    private val publisherAvatarView: FLMediaView
    private val publisherNameView: TextView
    private val articlesCountView: TextView
    private val contentBackgroundLayout: FrameLayout
    private val actionBar: ItemActionBar

    /**
     * Holds the feedItem passed to bind, not the resolved refersTo item, so getItem returns the
     * wrapper; reading it before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem

    override fun getItem(): FeedItem = item

    override fun getView(): StoryboardItemView = this

    override fun isExpandable(): Boolean = false

    /**
     * Palette.generate with a listener runs asynchronously, so the background changes some time
     * after the tile image has been shown.
     */
    private fun applyPaletteBackground(bitmap: Bitmap) {
        Palette.from(bitmap).generate(object : Palette.PaletteAsyncListener {
            override fun onGenerated(palette: Palette?) {
                val darkVibrant = palette?.darkVibrantSwatch
                val vibrant = palette?.vibrantSwatch
                val color: Int
                // The dark vibrant swatch is preferred, then the vibrant one, then the first
                // non-null swatch; if the palette has no swatches at all, the return leaves the
                // background unchanged.
                when {
                    darkVibrant != null -> color = darkVibrant.rgb
                    vibrant != null -> color = vibrant.rgb
                    else -> color = palette?.swatches?.filterNotNull()?.firstOrNull()?.rgb ?: return
                }

                // Blending with ratio 0.18 yields a colour that is 82% swatch and 18% fallback,
                // pulling every tint slightly toward one shared tone.
                val updatedColor = ColorUtils.blendARGB(
                    color,
                    ContextCompat.getColor(context, R.color.storyboard_palette_fallback),
                    0.18f
                )
                contentBackgroundLayout.setBackgroundColor(updatedColor)
            }
        })
    }

    /**
     * Hides the avatar when the item has no author image; otherwise loads it circle-cropped, with
     * the placeholder shown until the load finishes.
     */
    private fun setupAuthorAvatar(item: FeedItem) {
        val avatarImage: Image? = item.authorImage
        if (avatarImage == null) {
            publisherAvatarView.visibility = View.GONE
        } else {
            publisherAvatarView.visibility = View.VISIBLE
            Load.with(context).circleCrop().placeholder(R.drawable.avatar_placeholder).load(avatarImage)
                .into(publisherAvatarView)
        }
    }

    /**
     * Replaced on every bind, so a reused view always opens the most recently bound item's link,
     * with "sectionLink" passed to open as a string.
     */
    private fun setupAuthorDetailClickListener(link: ValidSectionLink) {
        publisherDetailContainer.setOnClickListener {
            val navigator =
                SectionNavigator.fromSectionLink(link)
            navigator.open(context, "sectionLink")
        }
    }

    /**
     * The author's display name is written into articlesCountView, coloured by the sponsored flag
     * the same way as the description.
     */
    private fun setupAuthorName(item: FeedItem) {
        val authorDisplayName: String? = item.authorDisplayName
        articlesCountView.setTextColor(
            ContextCompat.getColor(
                articlesCountView.getContext(),
                if (item.isSponsoredStoryboard) R.color.storyboard_sponsored_text else R.color.storyboard_default_text
            )
        )

        AndroidUtils.setTextOrGone(articlesCountView, authorDisplayName)
    }

    /**
     * With no tile image the view only gets a solid background colour and its visibility is not
     * touched; with one, the loaded drawable drives the content background colour.
     */
    private fun setupTileImage(item: FeedItem) {
        val section = item.section
        val tileImage: Image? = section?.tileImage
        if (tileImage == null) {
            tileImageView.setBackgroundColor(ContextCompat.getColor(context, R.color.storyboard_sponsored_text))
        } else {
            tileImageView.visibility = View.VISIBLE

            val observable = Load
                    .with(context)
                    .load(tileImage)
                    .intoObservable(tileImageView)
                    .doOnNext { view ->
                        val drawable = (view as ImageView).drawable
                        // Palette samples a Bitmap, so the drawable just placed in the image view
                        // is rasterized.
                        val bitmap = drawable.toBitmap()

                        if (item.isSponsoredStoryboard) {
                            contentBackgroundLayout.setBackgroundColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.storyboard_default_text
                                )
                            )
                        } else {
                            applyPaletteBackground(bitmap)
                        }
                    }
            // The chain is only built above; nothing loads until this subscribe runs, with the
            // observable first passed through ViewContexts.bindTo together with tileImageView.
            ViewContexts.bindTo(observable, tileImageView).subscribe(ObserverAdapter())
        }
    }

    /**
     * Only index 0 is exposed; any other index returns null, so setActionClickListener does
     * nothing for it.
     */
    fun getActionViewAt(i: Int): View? {
        if (i != 0) {
            return null
        }

        return actionBar.getActionView(i)
    }

    @Suppress("LongMethod")
    override fun bind(section: Section?, feedItem: FeedItem?) {
        // A null argument returns early and leaves the view showing whatever it last displayed.
        if (section == null || feedItem == null) return

        this.item = feedItem
        // Rendering uses the referred-to item when there is one, while the item field keeps the
        // original wrapper.
        val item = feedItem.refersTo ?: feedItem
        // True only for a sponsored storyboard that is not sponsored by a brand; for example, a
        // brand-sponsored storyboard gets the article label plus the sponsor header instead of the
        // franchise label.
        val isSponsoredPost = item.isSponsoredStoryboard && !item.isSponsoredByBrand
        val validSectionLink = SectionLinkUtil.getSectionLink(item)

        setupTileImage(item)
        titleView.text = item.title

        descriptionView.setTextColor(
            ContextCompat.getColor(
                descriptionView.getContext(),
                if (item.isSponsoredStoryboard) R.color.storyboard_sponsored_text else R.color.storyboard_default_text
            )
        )
        // The title copies the description's colour, so the description colour has to be set
        // first.
        titleView.setTextColor(descriptionView.currentTextColor)

        AndroidUtils.setTextOrGone(descriptionView, item.description)

        setupAuthorAvatar(item)
        setupAuthorName(item)
        actionBar.bindItem(section, item)
        // use inverted icons for all items, but never for sponsored storyboard
        actionBar.setInverted(!item.isSponsoredStoryboard)

        AndroidUtils.setTextOrGone(carouselItemTypeView,
            if (isSponsoredPost)
                context.getText(R.string.item_type_franchise)
            else
                context.getText(R.string.item_type_article)
        )

        // For non-sponsored items, an itemCount of 12 is formatted into storyboard_item_count as a
        // Long; a null section or count leaves the text null.
        if (item.isSponsoredStoryboard) {
            itemCountView.visibility = View.GONE
        } else {
            val itemsCount: Int? = item.section?.itemCount
            val itemCountText: String? =
                itemsCount?.let {
                    String.format(
                        context.getString(R.string.storyboard_item_count),
                        it.toLong()
                    )
                }

            AndroidUtils.setTextOrGone(itemCountView, itemCountText)
        }

        publisherNameView.apply {
            text = context.getString(R.string.storyboard_publisher_articles)
            setTextColor(ContextCompat.getColor(
                context,
                if (item.isSponsoredStoryboard) R.color.storyboard_sponsored_link else R.color.storyboard_default_text
            ))
        }

        setupAuthorDetailClickListener(validSectionLink)

        // The header is shown only for brand-sponsored items and explicitly hidden otherwise, so
        // reused views do not keep a stale header.
        if (item.isSponsoredByBrand) {
            sponsoredHeaderLayout.visibility = View.VISIBLE
            AndroidUtils.setTextOrGone(sponsoredBrandNameView, item.sponsoredBy)
            AndroidUtils.setTextOrGone(sponsoredPresentedByView, context.getText(R.string.sponsored_presented_by))

            val sponsoredItemLogoImageUrl = item.sponsoredItemLogoImageUrl?.toString()
            if (sponsoredItemLogoImageUrl != null) {
                sponsoredHeaderImageView.visibility = View.VISIBLE
                Load
                        .with(context)
                        .load(sponsoredItemLogoImageUrl)
                        .into(sponsoredHeaderImageView)

            } else {
                sponsoredHeaderImageView.visibility = View.GONE
            }

            sponsoredHeaderLayout.setOnClickListener {
                // The clickout flag is read from the wrapper item, while the URL comes from the
                // resolved item; the external ACTION_VIEW intent starts only if some activity
                // resolves it, and otherwise the tap does nothing.
                if (feedItem.sponsoredUrlClickout) {
                    val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(item.sponsorUrl))
                    if (intent.resolveActivity(context.packageManager) != null) ViewContexts.activityOf(this)
                        .startActivity(intent)
                } else {
                    UrlOpener.open(context, null, item.sponsorUrl, "layout")
                }
            }
        } else {
            sponsoredHeaderLayout.visibility = View.GONE
        }
    }

    override fun setActionClickListener(i: Int, onClickListener: View.OnClickListener) {
        getActionViewAt(i)?.setOnClickListener(onClickListener)
    }

    /**
     * The margin goes on the tile image's params rather than on this view, and the method always
     * reports true.
     */
    override fun setTopMargin(topMargin: Int): Boolean {
        val params = tileImageView.layoutParams as MarginLayoutParams
        params.topMargin = topMargin
        return true
    }

    init {
        // Inflating with this as root attaches the layout to this view and returns the root, so
        // storyboardItemLayout is this view itself.
        storyboardItemLayout = LayoutInflater.from(context).inflate(R.layout.storyboard_item, this)
        tileImageView = findViewById(R.id.storyboard_item_image)
        titleView = findViewById(R.id.storyboard_item_title)
        descriptionView = findViewById(R.id.storyboard_item_description)


        sponsoredHeaderLayout = storyboardItemLayout.findViewById(R.id.sponsored_storyboard_header)
        sponsoredBrandNameView = sponsoredHeaderLayout.findViewById(R.id.sponsored_gateway_header_brand_name)
        sponsoredHeaderImageView = sponsoredHeaderLayout.findViewById(R.id.sponsored_gateway_header_image)
        sponsoredPresentedByView = sponsoredHeaderLayout.findViewById(R.id.gateway_header_presented_by)

        storyboardHeaderDetailContainer = storyboardItemLayout.findViewById(R.id.storyboard_item_header_detail_container)
        itemCountView = storyboardHeaderDetailContainer.findViewById(R.id.item_storyboard_item_count)
        carouselItemTypeView = storyboardHeaderDetailContainer.findViewById(R.id.franchise_carousel_item_type)

        publisherDetailContainer = storyboardItemLayout.findViewById(R.id.publisher_detail_container)
        publisherAvatarView = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)
        publisherNameView = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_name)
        articlesCountView = publisherDetailContainer.findViewById(R.id.storyboard_item_articles_count)

        contentBackgroundLayout = findViewById(R.id.storyboard_item_content_background)
        actionBar = findViewById(R.id.storyboard_item_action_bar)
    }
}
