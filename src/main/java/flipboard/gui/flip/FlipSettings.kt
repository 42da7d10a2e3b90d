package flipboard.gui.flip

/** A swipe shorter than the cancel distance does not flip. */
class FlipSettings(@JvmField val cancelDistanceDp: Float) {
    companion object {
        @JvmStatic
        fun getDefault() = FlipSettings(48f)
    }
}
