package flipboard.toolkit

import android.view.View
import android.widget.TextView

object AndroidUtils {
    /** Shows the text, or hides the view when there is none. */
    @JvmStatic
    fun setTextOrGone(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
