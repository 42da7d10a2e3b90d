package flipboard.gui

import android.content.Context

import flipboard.R
import flipboard.model.ConfigService

object ServiceLabels {
    // Every service the app shows likes for uses the one word "like".
    fun likeTitle(context: Context, service: ConfigService): String = context.getString(R.string.toolbar_like)
}
