package flipboard.toolkit

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

object AndroidUtils {
    @JvmStatic
    fun getColorCompat(context: Context, resId: Int): Int = ContextCompat.getColor(context, resId)

    /** Shows the text, or hides the view when there is none. */
    @JvmStatic
    fun setTextOrGone(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

object StringUtils {
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(format, *args)
}
