/*
 * Builds the actions a section screen offers on an item: a title for the show-less prompt, a
 * dialog whose one choice hides the item, and an overflow popup with share, view-on-web and hide
 * entries. The dialog and the popup both hide through hideItem, which removes the item from the
 * section and confirms with a short toast. Three flags decide which popup entries are added.
 */
package flipboard.gui.section

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast

import flipboard.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.SocialHelper

object ItemClickHandler {

    /**
     * The item's title comes first, then the section's, then an empty string, so the format always
     * gets an argument; an untitled item in a section titled "Tech" uses "Tech".
     */
    fun showLessTitle(activity: Activity, item: FeedItem, section: Section, navFrom: String): String =
            activity.getString(R.string.toolbar_show_less_title, item.getTitle() ?: section.getTitle() ?: "")

    fun showShowLessOptions(activity: Activity, item: FeedItem, section: Section, title: String, navFrom: String) {
        // Tapping the single entry or cancel closes the dialog; only the entry hides the item.
        AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(arrayOf(activity.getString(R.string.toolbar_hide))) { _, _ -> hideItem(activity, item, section, navFrom) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    /** Drops the item from the section; the section tells its observers. */
    fun hideItem(activity: Activity, item: FeedItem, section: Section, navFrom: String) {
        section.removeItem(item)
        Toast.makeText(activity, R.string.toolbar_hidden, Toast.LENGTH_SHORT).show()
    }

    /** A popup of the item's actions anchored at view; the flags choose share, view on web and hide. */
    fun showOverflowMenu(activity: Activity, view: View, item: FeedItem, section: Section, sourceSection: Section?,
                         navFrom: String?, gravity: Int, showShare: Boolean, showViewOnWeb: Boolean, showHide: Boolean) {
        // A null navFrom is passed on to share and hide as "overflow_menu".
        val from = navFrom ?: "overflow_menu"
        val popup = PopupMenu(activity, view, gravity)
        val menu = popup.menu
        if (showShare) menu.add(0, R.id.menu_item_share_link, 0, R.string.toolbar_share_link)
        if (showViewOnWeb) menu.add(0, R.id.menu_item_view_on_web, 0, R.string.toolbar_view_on_web)
        if (showHide) menu.add(0, R.id.menu_item_hide, 0, R.string.toolbar_hide)
        popup.setOnMenuItemClickListener {
            // Any id other than share or view on web goes to hideItem; hide is the only other
            // entry the menu can hold.
            when (it.itemId) {
                R.id.menu_item_share_link -> SocialHelper.shareLink(activity, item, section, from)
                R.id.menu_item_view_on_web -> SocialHelper.viewOnWeb(activity, item)
                else -> hideItem(activity, item, section, from)
            }
            // Returning true marks the click as handled.
            true
        }
        popup.show()
    }
}
