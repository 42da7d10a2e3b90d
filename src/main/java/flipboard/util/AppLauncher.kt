package flipboard.util

import android.content.Context

import flipboard.activities.LaunchActivity
import flipboard.service.FlipboardManager

object AppLauncher {
    /** Opens the app's start screen and reports where the user came from. */
    fun openApp(context: Context, navFrom: String, origin: String) {
        context.startActivity(LaunchActivity.createIntent(context, navFrom))
        FlipboardManager.getInstance().getApiClient().submitUsage(mapOf("event" to "open_app", "nav_from" to navFrom, "origin" to origin))
    }
}
