/*
 * Opens the section named by the "sid" extra, shows its title in the toolbar, and hosts a
 * TopicSpaceView of its items. An observer sets the title again on each section event, and
 * onDestroy removes it while tearing down the view.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import core.topic.TopicSpaceSectionPage
import flipboard.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpaceView
import flipboard.toolbox.Observer

/** A section's items under a toolbar with its title. */
class SectionActivity : BaseActivity() {
    override val pageIdentifier: String = "section"
    private var topicSpaceView: TopicSpaceView? = null
    private var section: Section? = null
    // A new section gets its title with its feed
    private val titleObserver = object : Observer<Section, Section.UpdateState, Any?> {
        // The title is read again on every event, whatever the state. The toolbar is updated on
        // the UI thread because the event may arrive on another thread.
        override fun onEvent(sender: Section, state: Section.UpdateState, payload: Any?) {
            runOnUiThread { findViewById<FLToolbar>(R.id.section_toolbar).setTitle(sender.title) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no id, the screen finishes and stops here. The fields stay null, so onDestroy's
        // null-safe calls do nothing.
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID) ?: return finish()
        val user = FlipboardManager.getInstance().getUser()
        // The section is resolved through a link built from the id alone.
        val section = user.getSectionByLink(ValidSectionLink(sectionId, null))
        setContentView(R.layout.section_activity)
        findViewById<FLToolbar>(R.id.section_toolbar).setTitle(section.title)
        section.addObserver(titleObserver)
        this.section = section
        // The nav-from value falls back to "section" when the extra is absent.
        val view = TopicSpaceView(this, TopicSpaceSectionPage.Model(), section, intent.getStringExtra("flipboard_nav_from") ?: "section",
            showHeader = false, topMarginEnabled = false, refreshStart = 0, showPageOnLoad = true)
        findViewById<ViewGroup>(R.id.section_container).addView(view.getContentView())
        view.onCreate(null)
        topicSpaceView = view
    }

    override fun onDestroy() {
        section?.removeObserver(titleObserver)
        topicSpaceView?.onDestroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_SECTION_ID = "sid"

        /**
         * A null navFrom stores a null extra, and onCreate then falls back to "section".
         */
        @JvmStatic
        fun createIntent(context: Context, sectionId: String, navFrom: String?): Intent =
            Intent(context, SectionActivity::class.java).putExtra(EXTRA_SECTION_ID, sectionId).putExtra("flipboard_nav_from", navFrom)
    }
}
