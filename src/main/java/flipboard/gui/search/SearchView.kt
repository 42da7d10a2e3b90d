/*
 * Builds a search screen in code: a one-line field, a status line and a scrolling list of results.
 * The initial term is searched at once. Each later search, from the keyboard action, cancels any
 * pending request, clears the old results and asks the server again. Results go into the user's
 * search section, and each row opens a section, an album or an item's detail, depending on the
 * result.
 */
package flipboard.gui.search

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.util.ItemOpener
import flipboard.util.UrlOpener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

/** A search field holding [term], and below it the server's results for the term. */
class SearchView(private val activity: Activity, term: String?, isTablet: Boolean, navFrom: String?) {
    /**
     * The origin label is "search" when none is given.
     */
    private val navFrom = navFrom ?: "search"
    private val message = TextView(activity)
    private val results = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val field = EditText(activity).apply {
        setText(term)
        setHint(R.string.search_hint)
        setSingleLine()
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        setOnEditorActionListener { v, _, _ ->
            search(v.text.toString())
            // Returning true consumes every editor action, so the keyboard does nothing further
            // with it.
            true
        }
    }
    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(field)
        addView(message)
        addView(ScrollView(activity).apply { addView(results) })
    }
    private var request: Disposable? = null

    init {
        // This runs after every field above is set, because search uses message and results.
        search(term)
    }

    private fun search(term: String?) {
        // Disposing first keeps a slow earlier request from filling in results for an old term.
        request?.dispose()
        results.removeAllViews()
        // A null or blank term shows a prompt and sends nothing; e.g. "  " counts as blank.
        if (term.isNullOrBlank()) return message.setText(R.string.search_no_term)
        message.setText(R.string.search_searching)
        // The term is trimmed before it is sent, so " cats " searches for "cats".
        request = FlipboardManager.getInstance().getApiClient().search(term.trim()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(it) }, { message.setText(R.string.search_failed) })
    }

    private fun show(items: List<FeedItem>) {
        message.text = if (items.isEmpty()) activity.getString(R.string.search_no_results) else ""
        // DetailActivity finds an opened item in the user's "search" section
        val section = FlipboardManager.getInstance().getUser().getSectionByLink(ValidSectionLink("search", activity.getString(R.string.search_hint)))
        // Section results are left out; they open as sections, not as items of this section.
        section.addItems(items.filter { it.type != "section" })
        val pad = activity.resources.getDimensionPixelSize(R.dimen.pages_padding)
        for (item in items) {
            // Only results of type "section" become section cards, and their link's title replaces
            // the item title.
            val card = if (item.type == "section") item.section else null
            results.addView(TextView(activity).apply {
                text = card?.title ?: item.title
                setPadding(pad, pad, pad, pad)
                setOnClickListener {
                    // The order of choice is section card, then album, then the item's detail in
                    // the search section.
                    if (card != null) SectionNavigator.fromSectionLink(ValidSectionLink(card.remoteid, card.title)).open(activity, "search")
                    else if (item.isAlbum) ItemOpener.openAlbum(item, activity, navFrom)
                    else activity.startActivity(UrlOpener.createDetailIntent(activity, item.id, section.sectionId, true, navFrom))
                }
            })
        }
    }
}
