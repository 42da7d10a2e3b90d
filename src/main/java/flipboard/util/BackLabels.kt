/*
 * Builds the toolbar's back label around the app name.
 */
package flipboard.util

import android.content.Context

import flipboard.R

object BackLabels {
    fun backText(context: Context): String = context.getString(R.string.toolbar_back_to, context.getString(R.string.app_name))
}
