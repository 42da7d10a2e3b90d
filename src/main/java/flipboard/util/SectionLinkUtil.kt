package flipboard.util

import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink

object SectionLinkUtil {
    /** The item's author section, else its topic, else the section the item stands for (or the item itself). */
    @JvmStatic
    fun getSectionLink(item: FeedItem): ValidSectionLink {
        val link = item.authorSectionLink ?: item.topicSectionLink
        if (link?.remoteid != null) return ValidSectionLink(link.remoteid, link.title)
        return ValidSectionLink(item.section?.remoteid ?: item.idString, item.section?.title ?: item.authorDisplayName)
    }
}
