package flipboard.gui.section

import android.content.Context

import flipboard.activities.SectionActivity
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Opens a section's page. */
class SectionNavigator private constructor(private val sectionId: String) {

    fun navigate(context: Context, from: String?, onNavigated: () -> Unit) {
        context.startActivity(SectionActivity.createIntent(context, sectionId, from))
        onNavigated()
    }

    fun open(context: Context, from: String?) = navigate(context, from) { }

    companion object {
        fun forSection(section: Section) = SectionNavigator(section.getSectionId())

        // The user's own section for the link when there is one, else the linked id
        fun fromSectionLink(link: ValidSectionLink) =
                SectionNavigator(FlipboardManager.getInstance().getUser()?.getSectionByLink(link)?.getSectionId() ?: link.remoteId)
    }
}
