package flipboard.util

import flipboard.R
import flipboard.model.ConfigService

/** Drawable resources of the item actions; every service shares one set. */
object ServiceIcons {
    fun shareIcon(service: ConfigService): Int = R.drawable.toolbar_ic_share

    fun replyIcon(service: ConfigService): Int = R.drawable.toolbar_ic_reply

    fun likeIcon(service: ConfigService, liked: Boolean): Int = if (liked) R.drawable.toolbar_ic_liked else R.drawable.toolbar_ic_like
}
