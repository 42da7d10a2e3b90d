/*
 * A click listener that navigates to a given section with the origin label "community", using the
 * view holder's context.
 */
package flipboard.gui.community

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.section.SectionNavigator
import flipboard.service.Section

/** Opens the commentary author's section. */
class CommentarySectionClickListener(private val section: Section, private val holder: RecyclerView.ViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        // The trailing lambda does nothing once navigation is done.
        SectionNavigator.forSection(section).navigate(holder.itemView.context, "community") {}
    }
}
