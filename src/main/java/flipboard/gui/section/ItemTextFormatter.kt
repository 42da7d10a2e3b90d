/*
 * Formats small parts of item and section views: a circular avatar framed by a colored ring, an
 * attribution line built from author and section names, and a terms-of-service text whose HTML
 * links respond to taps. Each function is static for Java callers and works only on the views and
 * values passed in.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.widget.ImageView
import androidx.core.text.HtmlCompat
import flipboard.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section
import flipboard.util.Load

object ItemTextFormatter {
    /** A round avatar (the image, else the URL) in a ring of [color]. */
    @JvmStatic
    fun loadAvatar(context: Context, image: Image?, url: String?, view: ImageView, size: Int, followButtonSize: Int, color: Int) {
        // The stroke grows with the larger size: for size 96 and followButtonSize 48 it is 96 / 24
        // + 1 = 5 px, and the same padding keeps the image inside the ring.
        val ring = maxOf(size, followButtonSize) / 24 + 1
        view.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setStroke(ring, color) }
        view.setPadding(ring, ring, ring, ring)
        // With no image, or no rendition in it, the raw url is loaded instead.
        Load.with(context).circleCrop().placeholder(R.drawable.avatar_placeholder).load(image?.getBestFitUrl(size, size) ?: url).into(view)
    }

    /** The author and then the section (when another name), joined by " · ". */
    @JvmStatic
    fun getAttribution(context: Context, section: Section?, item: FeedItem, color: Int, withAuthor: Boolean, withSection: Boolean, colored: Boolean): CharSequence? {
        val author = item.authorDisplayName.takeIf { withAuthor }
        // The section title is dropped when it equals the author, so "Ann" in section "Ann"
        // appears once; blank names are filtered out.
        val parts = listOfNotNull(author, section?.title?.takeIf { withSection && it != author }).filter { it.isNotBlank() }
        // Returns null, not empty text, when no name is left.
        if (parts.isEmpty()) return null
        val text = SpannableString(parts.joinToString(" · "))
        if (colored) text.setSpan(ForegroundColorSpan(color), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    /** [navFrom] names the screen showing the text; the link is the same everywhere. */
    @JvmStatic
    fun setTermsOfServiceText(view: FLTextView, navFrom: String) {
        view.text = HtmlCompat.fromHtml(view.context.getString(R.string.terms_of_service_text), HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Without LinkMovementMethod the links from fromHtml would show but not respond to taps.
        view.movementMethod = LinkMovementMethod.getInstance()
    }
}
