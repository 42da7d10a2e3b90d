package flipboard.gui.community

import android.app.Activity
import android.widget.TextView

import flipboard.R
import flipboard.gui.FLTextView
import flipboard.service.Section

/** The toolbar's community title: the section title over a "Community" label; a tap opens the community page. */
class CommunityHeader(private val activity: Activity, private val section: Section, private val navFrom: String?) {
    fun createView(): TextView {
        val view = FLTextView(activity)
        view.maxLines = 2
        view.text = activity.getString(R.string.toolbar_community_title, section.getTitle() ?: "")
        view.setOnClickListener {
            activity.startActivity(CommunityActivity.createIntent(activity, section.getSectionId(), navFrom))
        }
        return view
    }
}
