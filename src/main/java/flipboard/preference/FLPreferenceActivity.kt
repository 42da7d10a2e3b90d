/*
 * Builds its layout in code: a text field for the server base URL and two check boxes, each bound
 * to one boolean preference. Each check box writes its preference the moment it changes, while the
 * URL is written only when the activity pauses. The field starts from the stored URL or a default,
 * and launch opens the screen from any context.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import flipboard.R
import flipboard.activities.BaseActivity
import flipboard.service.SharedPrefs

/** Settings over SharedPrefs.getDefault(): the server address, the alternate first run and the toolbar's ad debug menu. */
class FLPreferenceActivity : BaseActivity() {
    override val pageIdentifier = "settings"
    /**
     * A getter, so each use fetches SharedPrefs.getDefault() again rather than holding one
     * instance.
     */
    private val prefs get() = SharedPrefs.getDefault()
    private lateinit var serverUrl: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        serverUrl = EditText(this)
        // A fixed id lets the framework restore the typed text when the activity is re-created.
        serverUrl.id = R.id.pref_server_base_url
        serverUrl.hint = getString(R.string.start_server_base_url)
        serverUrl.setText(prefs.getString(SERVER, DEFAULT_SERVER))
        list.addView(serverUrl)
        for ((key, label) in listOf(ALTERNATE to R.string.start_alternate_first_run, DFP_DEBUG_MENU to R.string.start_dfp_debug_menu)) {
            list.addView(CheckBox(this).apply {
                setText(label)
                isChecked = prefs.getBoolean(key, false)
                // apply writes in the background, so toggling does not block the UI thread.
                setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean(key, on).apply() }
            })
        }
        setContentView(list)
    }

    override fun onPause() {
        super.onPause()
        // Trimming makes a field of only spaces count as empty.
        val url = serverUrl.text.toString().trim()
        // an emptied field goes back to the default address
        val editor = prefs.edit()
        if (url.isEmpty()) editor.remove(SERVER) else editor.putString(SERVER, url)
        editor.apply()
    }

    companion object {
        private const val SERVER = "server_base_url"
        private const val ALTERNATE = "alternate_first_run"
        private const val DFP_DEBUG_MENU = "pref_key_enable_dfp_debug_menu_in_toolbar"
        private const val DEFAULT_SERVER = "http://localhost:8080"

        @JvmStatic
        fun launch(context: Context) = context.startActivity(Intent(context, FLPreferenceActivity::class.java))
    }
}
