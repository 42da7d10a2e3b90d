/*
 * Draws a comment box outline. A thick top rule runs across the width but breaks for a gap. A thin
 * line drops from the gap's left edge to the bottom, and a thin diagonal rises from there to the
 * gap's right edge. Setting inverted swaps the line color and redraws.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import core.R

class CommentBoxDecorationView(context: Context, attrs: AttributeSet?): View(context, attrs) {

    private val strokeWidth = 5.0F
    private val pathStrokeWidth = 2.0F

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.comment_box_line)
        strokeJoin = Paint.Join.MITER;
        style = Paint.Style.STROKE;
    }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        // With width 400 and height 40, angleLeft is 50 and angleRight is 90, so the top rule
        // breaks between x 50 and 90.
        val angleLeft = (width * 0.125).toFloat()
        val angleRight = angleLeft + height

        // This must be reset on each draw, because the end of the previous draw left the stroke at
        // the thinner path width.
        paint.strokeWidth = strokeWidth

        //top horizontal from left
        canvas.drawLine(left, top, angleLeft, top, paint)
        //top horizontal from right
        canvas.drawLine(angleRight, top, right, top, paint)
        paint.strokeWidth = pathStrokeWidth

        //bottom and rise
        path.reset()
        path.moveTo(angleLeft, top)
        path.lineTo(angleLeft, bottom)
        path.moveTo(angleLeft, bottom)
        // The diagonal rises from (angleLeft, bottom) to (angleRight, top), closing the pointer at
        // the right end of the gap.
        path.lineTo(angleRight, top)

        canvas.drawPath(path, paint)
    }

    var inverted: Boolean = false
        set(value) {
            field = value
            paint.color = ContextCompat.getColor(context, if (value) R.color.inverted else R.color.comment_box_line)
            invalidate()
        }
}
