package flipboard.util

import android.app.Activity

import flipboard.model.FeedItem
import flipboard.service.Section

/** The toolbar's "extra" action: opening the item's article. */
object ItemActionRules {
    fun canOpen(item: FeedItem): Boolean = !item.getArticle()?.url.isNullOrBlank()
}

object ItemActions {
    fun open(activity: Activity, item: FeedItem, section: Section) = SocialHelper.browse(activity, item.getArticle()?.url)
}
