package flipboard.gui.community

import android.app.Activity
import android.view.View
import android.widget.TextView

import flipboard.R
import flipboard.gui.FLTextView
import flipboard.service.Section
import flipboard.toolbox.Observer

/** The toolbar's community title: the section title over a "Community" label; a tap opens the community page. */
class CommunityHeader(private val activity: Activity, private val section: Section, private val navFrom: String?) {
    fun createView(): TextView {
        val view = FLTextView(activity)
        view.maxLines = 2
        // The section may get its title later (with its first load): the text is set when shown and on each update
        val observer = Observer<Section, Section.UpdateState, Any?> { _, _, _ ->
            view.text = activity.getString(R.string.toolbar_community_title, section.getTitle() ?: "")
        }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                section.addObserver(observer)
                observer.onEvent(section, Section.UpdateState.END_UPDATE, null)
            }

            override fun onViewDetachedFromWindow(v: View) = section.removeObserver(observer)
        })
        view.setOnClickListener {
            activity.startActivity(CommunityActivity.createIntent(activity, section.getSectionId(), navFrom))
        }
        return view
    }
}
