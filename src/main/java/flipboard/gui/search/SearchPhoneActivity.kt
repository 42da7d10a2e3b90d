/*
 * Opens the search screen: launch stores an optional term under the "search_term" extra, and
 * onCreate reads it back into a new SearchView whose view becomes the content.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.BaseActivity

/** Hosts the search screen. */
class SearchPhoneActivity : BaseActivity() {
    override val pageIdentifier: String = "search"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hasActionBar = false
        val searchTerm = intent.getStringExtra("search_term")
        setContentView(SearchView(this, searchTerm, false, null).view)
    }

    companion object {
        @JvmStatic
        fun launch(context: Context, searchTerm: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java)
            // This is the same key that onCreate reads, so a null term reads back as null.
            intent.putExtra("search_term", searchTerm)
            context.startActivity(intent)
            // Disable entry animation
            (context as? Activity)?.overridePendingTransition(0, 0)
        }
    }
}
