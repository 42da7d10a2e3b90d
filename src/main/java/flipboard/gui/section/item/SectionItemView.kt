/*
 * What a section page needs from an item view: bind gives it the section and item, getView returns
 * what gets placed on the page.
 */
package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

interface SectionItemView {
    fun getItem(): FeedItem?
    fun getView(): View
    fun isExpandable(): Boolean
    fun bind(section: Section?, feedItem: FeedItem?)
    fun setActionClickListener(i: Int, onClickListener: View.OnClickListener)
    fun setTopMargin(topMargin: Int): Boolean
}
