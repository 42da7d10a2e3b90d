/*
 * An AppCompatImageView whose image fills the view, keeping proportions and cropping the overflow.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

open class FLMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    init {
        scaleType = ScaleType.CENTER_CROP
    }
}
