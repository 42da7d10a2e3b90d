/*
 * Refreshes the toolbar's like icon from the item's liked state whenever its commentary changes;
 * FLToolbar registers it only while attached.
 */
package flipboard.gui.actionbar

import flipboard.model.ConfigService
import flipboard.model.FeedItem

internal class ToolbarLikeObserver(private val toolbar: FLToolbar, private val service: ConfigService) : FeedItem.CommentaryChangedObserver {

    override fun onCommentaryChanged(item: FeedItem) {
        val likeItem = toolbar.menu.findItem(FLToolbar.likeItemId)
        likeItem?.setIcon(toolbar.getLikeIcon(service, item.isLiked))
    }
}
