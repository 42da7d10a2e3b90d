package flipboard.util

import flipboard.service.SharedPrefs

object ReaderModeSupport {
    // A user setting, on unless turned off
    fun isAvailable(): Boolean = SharedPrefs.getDefault().getBoolean("pref_key_reader_mode", true)
}
