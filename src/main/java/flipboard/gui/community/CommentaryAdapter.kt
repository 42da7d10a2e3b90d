/*
 * Fills a RecyclerView with rows of commentary authors, each showing a name, a description, an
 * avatar and, when the author has a section link, a follow button and a row click that opens that
 * section. Data only grows through appendCommentaries, which redraws the whole list. Binding the
 * last row invokes the bottom-reached callback, which callers use to fetch and append more. Every
 * later bind of that last position invokes it again.
 */
package flipboard.gui.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import flipboard.activities.BaseActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.ItemTextFormatter
import flipboard.model.Commentary
import flipboard.model.FeedSectionLink
import flipboard.service.Section

import core.R

class CommentaryAdapter(private val activity: BaseActivity, private val tabString: String, private val section: Section) : RecyclerView.Adapter<CommentaryAdapter.CommentaryViewHolder>() {

    /**
     * Replaced on each append, never mutated. While it is empty, getItemCount is zero, nothing
     * binds and the callback never fires.
     */
    private var commentaries: List<Commentary> = listOf()
    /**
     * Defaults to a no-op, so binding the last row before a listener is set does nothing.
     */
    private var bottomReachedCallback: () -> Unit = {}

    fun appendCommentaries(contributorList: List<Commentary>) {
        // plus builds a new list: 20 rows plus 20 gives 40, with the new rows at positions 20 to
        // 39.
        commentaries = commentaries.plus(contributorList)
        notifyDataSetChanged()
    }

    fun setOnBottomReachedListener(callback: () -> Unit) {
        bottomReachedCallback = callback
    }

    override fun onBindViewHolder(holder: CommentaryAdapter.CommentaryViewHolder, position: Int) {
        // The tab string "experts" gives expert_accent; any other value gives the inverted color.
        holder.bind(commentaries[position], ContextCompat.getColor(activity, if (tabString == "experts") R.color.expert_accent else R.color.inverted))
        // With 40 rows, binding position 39 fires the callback.
        if (position == commentaries.size - 1) {
            bottomReachedCallback.invoke()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentaryAdapter.CommentaryViewHolder {
        // There is only one row layout, so viewType is not consulted.
        return CommentaryViewHolder(parent, section)
    }

    override fun getItemCount(): Int {
        return commentaries.size
    }

    class CommentaryViewHolder(parent: ViewGroup, private val parentSection: Section) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_member_item, parent, false)) {

        private val titleTextView: TextView by bindView(R.id.community_member_title)
        private val subtitleTextView: TextView by bindView(R.id.community_member_subtitle)
        private val avatarImageView: FLMediaView by bindView(R.id.community_member_avatar)
        private val followButton: FollowButton by bindView(R.id.community_member_follow_button)
        /**
         * Used as both the width and height when picking the avatar URL and when sizing the
         * avatar.
         */
        private val avatarSize by bindDimen(R.dimen.community_member_avatar_size)
        private val followButtonSize by bindDimen(R.dimen.follow_button_size)

        fun bind(commentary: Commentary, color:Int) {
            titleTextView.text = commentary.authorDisplayName
            subtitleTextView.text = commentary.authorDescription
            // A missing authorImage leaves avatarUrl null for loadAvatar.
            val avatarUrl = commentary.authorImage?.getBestFitUrl(avatarSize, avatarSize)
            ItemTextFormatter.loadAvatar(itemView.context, null, avatarUrl, avatarImageView, avatarSize, followButtonSize, color)

            val sectionLink: FeedSectionLink? = commentary.findAuthorSectionLink()
            // A reused row keeps no follow button or click of the member bound to it before
            followButton.visibility = if (sectionLink != null) View.VISIBLE else View.GONE
            itemView.setOnClickListener(null)
            if (sectionLink != null) {
                followButton.setFrom("group_member_list")
                // A fresh Section is made on each bind and shared by the follow button and the row
                // click.
                val section = Section(sectionLink)
                followButton.setSection(section)
                // The feed id is the section the list belongs to, not the author's.
                followButton.setFeedId(parentSection.getSectionId())
                itemView.setOnClickListener(CommentarySectionClickListener(section, this))
            }
        }

    }
}
