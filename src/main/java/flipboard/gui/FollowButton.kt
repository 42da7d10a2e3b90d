/*
 * A button that toggles one section's follow state for the current user. setSection records the
 * section id and sets the label. A tap sends the opposite of the user's current state to the
 * server, and on success relabels and submits a usage event with the feed id and origin set
 * beforehand.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.Toast

import androidx.core.content.ContextCompat

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import flipboard.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Follows or unfollows its section through the server on a tap; the label shows the user's state. */
class FollowButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLButton(context, attrs) {
    private var sectionId: String? = null
    private var feedId: String? = null
    private var from: String? = null

    init {
        setAllCaps(false)
        setOnClickListener { toggleFollow() }
        // Before setSection the id is null, so the label starts as the follow text.
        updateLabel()
    }

    fun setInverted(inverted: Boolean) {
        setTextColor(ContextCompat.getColor(context, if (inverted) R.color.toolbar_title_inverted else R.color.toolbar_title))
    }

    fun setSection(section: Section) {
        sectionId = section.getSectionId()
        updateLabel()
    }

    fun setFeedId(feedId: String?) {
        this.feedId = feedId
    }

    fun setFrom(from: String?) {
        this.from = from
    }

    private fun isFollowing(): Boolean {
        val id = sectionId ?: return false
        // No user, or a null answer, counts as not following.
        return FlipboardManager.getInstance().getUser()?.isFollowing(id) == true
    }

    private fun updateLabel() {
        setText(if (isFollowing()) R.string.toolbar_following else R.string.toolbar_follow)
    }

    private fun toggleFollow() {
        // Taps before setSection, or with no user, do nothing.
        val id = sectionId ?: return
        val user = FlipboardManager.getInstance().getUser() ?: return
        // The direction is read at tap time: a followed section is unfollowed, and the event name
        // matches.
        val follow = !user.isFollowing(id)
        user.follow(id, follow)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    updateLabel()
                    // feedId and from are null unless setFeedId and setFrom were called first.
                    FlipboardManager.getInstance().getApiClient().submitUsage(mapOf(
                            "event" to if (follow) "follow" else "unfollow", "section_id" to id, "feed_id" to feedId, "nav_from" to from))
                }, {
                    // On failure the label keeps its old text.
                    Toast.makeText(context, R.string.toolbar_action_failed, Toast.LENGTH_SHORT).show()
                })
    }
}
