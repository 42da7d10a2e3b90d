/*
 * Builds the two first-run pages up front. The intro page wires its login and logo handlers. The
 * category page fills its grid from the first-launch config, with previously selected sections
 * already checked, and shows the done button and the terms text. Pages are the stored views, and
 * they are only added to or detached from the container. The host can turn the done button on or
 * off through setDoneEnabled.
 */
package flipboard.gui.firstrun

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import flipboard.activities.BaseActivity
import flipboard.flip.FlipPageAdapter
import flipboard.gui.FLButton
import flipboard.gui.FLTextView
import flipboard.gui.section.ItemTextFormatter
import flipboard.model.ConfigFirstLaunch
import flipboard.service.AppManager

import core.R

class FirstRunPagerAdapter(activity: BaseActivity, configFirstLaunch: ConfigFirstLaunch, loginClicked: View.OnClickListener, onDoneClickListener: View.OnClickListener, onTileClickListener: View.OnClickListener, onLogoClickListener: View.OnClickListener) : FlipPageAdapter() {

    private val introView: View = View.inflate(activity, R.layout.first_run_intro, null)
    private val categoryView: View = View.inflate(activity, R.layout.first_run_categories, null)
    private val pageCount: Int = 2
    private val doneButton: FLButton

    init {
        // The safe call adds the underline only if the layout has that text view.
        introView.findViewById<TextView>(R.id.first_run_login_text)?.apply { paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG }
        introView.findViewById<View>(R.id.first_run_login).setOnClickListener(loginClicked)
        introView.findViewById<View>(R.id.first_run_logo).setOnClickListener(onLogoClickListener)
        doneButton = categoryView.findViewById(R.id.first_run_done_button)
        val grid = categoryView.findViewById<SelectCategoriesGrid>(R.id.first_run_categories_grid)
        doneButton.setOnClickListener(onDoneClickListener)
        // The alternate first run changes only the button label; its listener stays the same.
        if (AppManager.instance.isAlternateFirstRun()) {
            doneButton.setText(R.string.first_run_done_alternate)
        }
        // The done button and the terms text are forced visible whatever the layout declares.
        doneButton.visibility = View.VISIBLE
        val termsOfService = categoryView.findViewById<FLTextView>(R.id.first_run_terms)
        termsOfService.visibility = View.VISIBLE
        ItemTextFormatter.setTermsOfServiceText(termsOfService, "firstlaunch")
        val enabledList = AppManager.instance.getSelectedFirstRunSections()
        // Each configured section is added in config order and starts selected if the stored
        // selection list contains it.
        for (firstRunSection in configFirstLaunch.SectionsToChooseFrom) {
            grid.addCategory(firstRunSection, enabledList.contains(firstRunSection), onTileClickListener)
        }
    }

    override fun getCount(): Int {
        return pageCount
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Pages are keyed by the view object itself, so matching uses identity.
        return view === obj
    }

    /**
     * Positions 0 and 1 are the only pages; any other position throws.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = when (position) {
            0 -> introView
            1 -> categoryView
            else -> throw IllegalArgumentException("Index out of range: $position")
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // This removes the stored view for the position rather than obj; it is the same object
        // that instantiateItem returned.
        when (position) {
            0 -> container.removeView(introView)
            1 -> container.removeView(categoryView)
            else -> throw IllegalArgumentException("Index out of range: $position")
        }
    }

    fun setDoneEnabled(enabled: Boolean) {
        doneButton.isEnabled = enabled
    }
}
