package flipboard.flip

/** Base of the adapters of paged flows shown in a ViewPager (e.g. the first run). */
abstract class FlipPageAdapter : androidx.viewpager.widget.PagerAdapter()
