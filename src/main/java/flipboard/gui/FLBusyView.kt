/*
 * A plain ProgressBar subclass, constructible from code or from XML layouts.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

open class FLBusyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs)
