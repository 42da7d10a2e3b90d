package core.app.device.layout

import android.content.res.Resources
import flipboard.service.FlipboardManager

object ScreenLayout {
    /** True when the smallest screen width is at least 600dp. */
    @JvmStatic
    fun isTablet(): Boolean {
        val resources = FlipboardManager.instance?.getAppContext()?.resources ?: Resources.getSystem()
        return resources.configuration.smallestScreenWidthDp >= 600
    }
}
