/*
 * The contract a board page keeps: its section and items, saved state, refresh control and a
 * create and destroy lifecycle.
 */
package flipboard.gui.board

import android.os.Bundle
import flipboard.model.FeedItem
import flipboard.service.Section

interface BoardPage {
    fun getSavedState(): Bundle?
    fun isReady(): Boolean
    fun getSection(): Section?
    fun getFeedItems(): MutableList<FeedItem>?
    fun refresh()
    fun setRefreshing(refreshing: Boolean, enabled: Boolean)
    fun reset()
    fun onCreate(state: Bundle?)
    fun onDestroy()
}
