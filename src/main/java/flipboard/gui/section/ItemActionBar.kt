/*
 * Builds its two actions in code, in the order getActionView indexes them. bindItem keeps the
 * item, sets the like label from its liked state and wires both taps. The like tap sends the
 * opposite of the current state and relabels on success. The share tap offers a plain-text share
 * through the system chooser.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import flipboard.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Action 0 likes or unlikes the item through the server, action 1 shares its link. */
class ItemActionBar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val likeView = TextView(context)
    private val shareView = TextView(context).apply { setText(R.string.item_action_share) }
    private var item: FeedItem? = null

    init {
        val pad = resources.getDimensionPixelSize(R.dimen.pages_padding)
        for (v in listOf(likeView, shareView)) addView(v.apply { setPadding(pad, pad, pad, pad) })
    }

    /**
     * Returns null for any index other than 0 or 1.
     */
    fun getActionView(i: Int): View? = getChildAt(i)

    fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        updateLike()
        likeView.setOnClickListener {
            // isLiked is read at tap time. A failed request is ignored, and the label stays as it
            // was.
            FlipboardManager.getInstance().getApiClient().like(item, !item.isLiked).subscribe({ updateLike() }, {})
        }
        shareView.setOnClickListener {
            // The subject falls back to the section title, and the text falls back to the item
            // title when there is no source URL.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, item.title ?: section.title)
                .putExtra(Intent.EXTRA_TEXT, item.sourceURL ?: item.title)
            // A null chooser title leaves the system's default title.
            context.startActivity(Intent.createChooser(send, null))
        }
    }

    private fun updateLike() = likeView.setText(if (item?.isLiked == true) R.string.item_action_liked else R.string.item_action_like)

    fun setInverted(inverted: Boolean) {
        val color = ContextCompat.getColor(context, if (inverted) R.color.inverted else R.color.storyboard_sponsored_text)
        likeView.setTextColor(color)
        shareView.setTextColor(color)
    }
}
