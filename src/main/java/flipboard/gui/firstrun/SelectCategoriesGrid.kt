/*
 * A two-column grid to which callers add category tiles one at a time. Each tile starts selected
 * according to the checked flag and uses the listener passed with it.
 */
package flipboard.gui.firstrun

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import flipboard.R
import flipboard.model.FeedSectionLink

/** First-run category tiles, two to a row; a tile's tag is its FeedSectionLink. */
class SelectCategoriesGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GridLayout(context, attrs) {
    init {
        columnCount = 2
    }

    fun addCategory(section: FeedSectionLink, checked: Boolean, listener: View.OnClickListener) {
        val tile = TextView(context)
        tile.text = section.title
        tile.tag = section
        tile.isSelected = checked
        tile.gravity = Gravity.CENTER
        tile.minHeight = resources.getDimensionPixelSize(R.dimen.start_tile_height)
        tile.setBackgroundResource(R.drawable.first_run_tile)
        tile.setOnClickListener(listener)
        // Undefined row and column let the grid place tiles in order. With width 0 and column
        // weight 1, each row's width is split evenly between its two tiles.
        val params = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f))
        val margin = resources.getDimensionPixelSize(R.dimen.start_tile_margin)
        params.width = 0
        params.setMargins(margin, margin, margin, margin)
        addView(tile, params)
    }
}
